package el.colector.model

/**
 * Extension function para convertir el DriverStatus del servidor al UiDriverStatus de la UI
 */
fun DriverStatus.toUiDriverStatus(): el.colector.ui.main.UiDriverStatus {
    // This when has no else, so a new DriverStatus must be mapped here. All trip and private-ride
    // states collapse to ONLINE, while LOADING, ERROR and UNKNOWN keep their own value.
    return when (this) {
        DriverStatus.ONLINE -> el.colector.ui.main.UiDriverStatus.ONLINE
        DriverStatus.OFFLINE -> el.colector.ui.main.UiDriverStatus.OFFLINE
        DriverStatus.GOING_TO_PICKUP -> el.colector.ui.main.UiDriverStatus.ONLINE
        DriverStatus.ON_TRIP -> el.colector.ui.main.UiDriverStatus.ONLINE
        DriverStatus.REQUEST_RECEIVED -> el.colector.ui.main.UiDriverStatus.ONLINE
        DriverStatus.LOADING -> el.colector.ui.main.UiDriverStatus.LOADING
        DriverStatus.ERROR -> el.colector.ui.main.UiDriverStatus.ERROR
        DriverStatus.UNKNOWN -> el.colector.ui.main.UiDriverStatus.UNKNOWN
        // Estados de viaje privado mapeados a UiDriverStatus
        DriverStatus.AWAITING_PRIVATE_RIDE -> el.colector.ui.main.UiDriverStatus.ONLINE // Considerado como "En Línea" para el usuario
        DriverStatus.PRIVATE_RIDE_ACCEPTED -> el.colector.ui.main.UiDriverStatus.ONLINE // Considerado como "En Línea"
        DriverStatus.ON_PRIVATE_RIDE -> el.colector.ui.main.UiDriverStatus.ONLINE // Considerado como "En Línea"
        DriverStatus.COMPLETING_PRIVATE_RIDE_SURVEY -> el.colector.ui.main.UiDriverStatus.ONLINE // Considerado como "En Línea"
    }
}
