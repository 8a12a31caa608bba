package el.colector.util

import com.google.firebase.firestore.GeoPoint
import el.colector.ui.main.UiDriverStatus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Carries the driver's status and latest position from the live-location service and the main
 * flow to the ride console. One instance is shared app-wide.
 */
@Singleton
class DriverConsoleLink @Inject constructor() {

    private val _locationFlow = MutableStateFlow<GeoPoint?>(null)
    val locationFlow: StateFlow<GeoPoint?> = _locationFlow.asStateFlow()

    private val _driverStatusFlow = MutableStateFlow(UiDriverStatus.UNKNOWN)
    val driverStatusFlow: StateFlow<UiDriverStatus> = _driverStatusFlow.asStateFlow()

    fun updateLocation(location: GeoPoint) {
        _locationFlow.value = location
    }

    fun updateDriverStatus(status: UiDriverStatus) {
        _driverStatusFlow.value = status
    }
}
