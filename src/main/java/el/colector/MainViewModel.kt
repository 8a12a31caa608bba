package el.colector

import el.colector.model.DriverStatus
import el.colector.ui.main.UiDriverStatus

// Helper mapping function
fun DriverStatus.Companion.fromUiStatus(uiStatus: UiDriverStatus): DriverStatus {
    // Maps each UI status to the model status with the same name. Because this when is an
    // expression, every UiDriverStatus must be listed.
    return when (uiStatus) {
        UiDriverStatus.ONLINE -> DriverStatus.ONLINE
        UiDriverStatus.OFFLINE -> DriverStatus.OFFLINE
        UiDriverStatus.LOADING -> DriverStatus.LOADING
        UiDriverStatus.ERROR -> DriverStatus.ERROR
        UiDriverStatus.UNKNOWN -> DriverStatus.UNKNOWN
    }
}
