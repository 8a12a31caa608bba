package el.colector

import android.util.Log
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.GeoPoint
import el.colector.model.Trip
import el.colector.model.TripStatus
import el.colector.ui.main.MainMapEvent
import el.colector.util.GeoHashUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Writes the trip and the passenger's activeTripId together. Any failure, including a wrong event
 * type, ends in the catch below.
 */
internal suspend fun MainViewModel.submitRideRequest(event: MainMapEvent, currentUser: FirebaseUser) {
    try {
        // The cast sits inside try, so a wrong event type becomes the error UI state instead of
        // escaping.
        event as MainMapEvent.SubmitRideRequest
        val originGeoPoint = GeoPoint(event.origin.latitude, event.origin.longitude)
        val destinationGeoPoint = GeoPoint(event.destination.latitude, event.destination.longitude)
        // Only the origin is geohashed, at five characters; the destination has no hash.
        val originGeoHash = GeoHashUtils.encode(originGeoPoint.latitude, originGeoPoint.longitude, 5)

        // Preparamos el nuevo viaje, sin el campo activeTripId.
        val newTrip = Trip(
            passengerId = currentUser.uid,
            passengerName = currentUser.displayName,
            passengerPhotoUrl = currentUser.photoUrl?.toString(),
            originAddress = event.originAddress,
            originLatLng = originGeoPoint,
            destinationAddress = event.destinationAddress,
            destinationLatLng = destinationGeoPoint,
            estimatedFare = event.estimatedFare,
            fare = event.estimatedFare,
            vehicleType = event.vehicleType.name,
            vehicleTypeRequested = event.vehicleType.name,
            status = TripStatus.PENDING_ACCEPTANCE.value,
            geohash = originGeoHash
        )

        // Usaremos un WriteBatch para una operación atómica y eficiente.
        // Preparamos las referencias a los documentos que vamos a modificar.
        val tripDocRef = firestore.collection("private_ride_requests").document()
        // update needs an existing users document. If it is missing, the whole batch fails and no
        // trip is written.
        val userDocRef = firestore.collection("users").document(currentUser.uid)

        // Ejecutamos un "lote" de operaciones.
        // O todas se completan, o si una falla, ninguna se aplica.
        firestore.runBatch { batch ->
            // Escribir el nuevo viaje en la colección 'private_ride_requests'.
            batch.set(tripDocRef, newTrip)

            // Actualizar el perfil del pasajero con el ID del nuevo viaje.
            batch.update(userDocRef, "activeTripId", tripDocRef.id)

        }.await() // .await() espera a que TODAS las operaciones del lote se completen

        // document() made this ID on the device before the write. It is the same value stored in
        // activeTripId.
        val createdTripId = tripDocRef.id
        Log.i("MainViewModel", "¡VICTORIA EN BATCH! Solicitud creada con ID: $createdTripId y asignada al pasajero.")

        // Volver al hilo principal.
        withContext(Dispatchers.Main) {
            _uiState.update { it.copy(isSubmittingRide = false, currentTripId = createdTripId) }
            listenToRideRequestStatus(createdTripId)
        }

    } catch (e: Exception) {
        Log.e("MainViewModel", "Error catastrófico al crear la solicitud de viaje: ${e.message}", e)
        withContext(Dispatchers.Main) {
            // Clears both loading flags so the user can resubmit. On success these flags are left
            // as they were.
            _uiState.update { state ->
                state.copy(
                    isSubmittingRide = false, // Dejar de cargar
                    isSearchingForDriver = false,
                    generalErrorMessage = "No se pudo crear la solicitud. Intenta de nuevo."
                )
            }
        }
    }
}
