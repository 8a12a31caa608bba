/*
 * Records a stop's id, name, place in sequence and map position; every field is required.
 */
package el.colector.model

import com.google.android.gms.maps.model.LatLng

data class PublicTransportStopTime(
    val stopId: String,
    val name: String,
    val sequence: Int,
    val latLng: LatLng
)
