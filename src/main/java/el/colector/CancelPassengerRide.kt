package el.colector

import android.util.Log
import com.google.firebase.firestore.FieldValue
import el.colector.model.TripStatus
import el.colector.ui.main.MainMapEvent

/**
 * The passenger cancels the ride he requested: the request is marked cancelled by the passenger
 * (drivers' queries and the driver's trip observer see it) and his activeTripId, and that of the
 * driver who took it, are cleared. A trip already completed is left as it is. Then
 * CancelRideRequest resets the ride state and leaves the screen.
 */
internal fun MainViewModel.cancelPassengerRide() {
    val tripId = uiState.value.currentTripId
    val passengerId = currentUserId
    if (tripId != null && passengerId != null && uiState.value.completedTripForRating?.id != tripId) {
        firestore.runBatch { batch ->
            batch.update(firestore.collection("private_ride_requests").document(tripId), "status", TripStatus.CANCELLED_PASSENGER.value)
            batch.update(firestore.collection("users").document(passengerId), "activeTripId", FieldValue.delete())
            uiState.value.currentTripDetails?.driverId?.let { batch.update(firestore.collection("users").document(it), "activeTripId", FieldValue.delete()) }
        }.addOnFailureListener { e -> Log.e("MainViewModel", "No se pudo cancelar el viaje $tripId", e) }
    }
    onEvent(MainMapEvent.CancelRideRequest)
}
