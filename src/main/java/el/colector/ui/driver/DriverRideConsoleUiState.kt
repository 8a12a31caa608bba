package el.colector.ui.driver

import el.colector.model.PrivateRideRequest
import el.colector.model.PrivateVehicleType

/**
 * isLoadingDriverData starts true, so the console shows loading until driver data arrives.
 */
data class DriverRideConsoleUiState(
    val driverId: String? = null,
    val driverVehicleType: PrivateVehicleType? = null,
    val isLoadingDriverData: Boolean = true,
    val availableRideRequests: Map<String, PrivateRideRequest> = emptyMap(),
    val isLoadingRequests: Boolean = false,
    val errorMessage: String? = null
)
