/*
 * Groups one driver's id, LatLng position, identifier and vehicle type text for a map marker.
 */
package el.colector.ui.passenger.map.model

import com.google.android.gms.maps.model.LatLng

data class DriverMapMarkerInfo(
    val driverId: String,
    val position: LatLng,
    val identifier: String,
    val vehicleType: String
)
