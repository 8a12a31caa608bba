/*
 * Carries an assigned driver's id with optional name, vehicle, location and pickup ETA.
 */
package el.colector.ui.passenger.map.privateride.model

import com.google.android.gms.maps.model.LatLng

data class AssignedDriverInfo(
    val driverId: String,
    val driverName: String?,
    val vehicleDetails: String?,
    val driverLocation: LatLng?,
    val etaToPickup: String?
)
