package el.colector.ui.passenger.map.viewmodel

// Clase para modelar el estado UI de la solicitud de viaje
sealed class RideRequestResult {
    /**
     * Loading carries no data; Success holds the ride id and Error holds a message.
     */
    object Loading : RideRequestResult()
    data class Success(val rideId: String) : RideRequestResult()
    data class Error(val message: String) : RideRequestResult()
}
