package el.colector.ui.driver

import el.colector.model.PrivateRideRequest
import el.colector.model.PrivateVehicleType

/**
 * isLoading starts true, so the console shows loading until driver data arrives.
 */
data class DriverRideConsoleUiState(
    val driverId: String? = null,
    val driverVehicleType: PrivateVehicleType? = null,
    val isLoading: Boolean = true,
    val nearbyRequests: Map<String, PrivateRideRequest> = emptyMap(),
    val isSearching: Boolean = false,
    val errorMessage: String? = null
)
