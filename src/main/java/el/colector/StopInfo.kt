/*
 * Holds one named stop at a map location. An omitted id gets a random UUID.
 */
package el.colector

import com.google.android.gms.maps.model.LatLng
import java.util.UUID

data class StopInfo(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Parada",
    val location: LatLng
)
