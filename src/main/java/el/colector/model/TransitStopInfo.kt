/*
 * Stop record whose location defaults to LatLng(0.0, 0.0) rather than null; other fields default
 * to null.
 */
package el.colector.model

import com.google.android.gms.maps.model.LatLng

data class TransitStopInfo(
    val name: String? = null,
    val location: LatLng = LatLng(0.0, 0.0),
    val description: String? = null
)
