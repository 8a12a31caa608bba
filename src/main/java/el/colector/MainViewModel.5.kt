package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.model.PrivateRideRequest
import el.colector.model.TripStatus
import el.colector.model.UserProfile
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.util.toLatLng
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Drives the driver's trip flow on the map, writing trip status to the "private_ride_requests"
 * collection and exposing state through _uiState.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val firestore = FirebaseFirestore.getInstance()

    private val _uiState = MutableStateFlow(MainMapUiState())

    /**
     * Marks the current trip ONGOING on the server, returning early without a write if no trip or
     * ride ID is present.
     */
    fun startActiveTrip() {
        val currentTrip = _uiState.value.currentTripDetails
        if (currentTrip == null) {
            Log.e("MainViewModel", "startActiveTrip: Se intentó iniciar un viaje pero currentTripDetails es nulo.")
            return
        }

        val rideId = currentTrip.id
        if (rideId.isNullOrBlank()) {
            Log.e("MainViewModel", "startActiveTrip: El ID del viaje es nulo o está vacío.")
            return
        }

        Log.i("MainViewModel", "Iniciando viaje activo (ID: $rideId)")

        // The local destination is set before the server write and is kept even if that write
        // fails; only error changes then.
        _uiState.update {
            it.copy(
                destinationLatLng = currentTrip.destinationLatLng?.toLatLng(),
            )
        }

        viewModelScope.launch {
            try {
                firestore.collection("private_ride_requests").document(rideId)
                    .update("status", TripStatus.ONGOING.value).await()
                Log.i("MainViewModel", "startActiveTrip: Estado actualizado a ONGOING en Firestore para $rideId.")
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Error al iniciar el viaje.") }
                Log.e("MainViewModel", "Error al actualizar el estado del viaje a ONGOING", e)
            }
        }
    }

    /**
     * Completes the trip and clears activeTripId on both users.
     */
    fun completeActiveTrip() {
        val currentTrip = _uiState.value.currentTripDetails
        if (currentTrip == null) {
            Log.e("MainViewModel", "completeActiveTrip: Se intentó completar un viaje pero currentTripDetails es nulo.")
            return
        }

        val rideId = currentTrip.id
        val driverId = currentTrip.driverId
        val passengerId = currentTrip.passengerId

        // Each ID names a document the batch writes, so all three must be non-blank before any
        // write.
        if (rideId.isNullOrBlank() || driverId.isNullOrBlank() || passengerId.isNullOrBlank()) {
            Log.e("MainViewModel", "completeActiveTrip: Faltan IDs cruciales. rideId=$rideId, driverId=$driverId, passengerId=$passengerId")
            _uiState.update { it.copy(error = "Error de datos al finalizar el viaje.") }
            return
        }

        Log.i("MainViewModel", "Iniciando proceso para completar viaje (ID: $rideId) para Conductor: $driverId y Pasajero: $passengerId")

        viewModelScope.launch {
            try {
                val tripRef = firestore.collection("private_ride_requests").document(rideId)
                val driverRef = firestore.collection("users").document(driverId)
                val passengerRef = firestore.collection("users").document(passengerId)

                // A batch applies all three updates or none, so the trip can't read COMPLETED
                // while either user still points at it.
                firestore.runBatch { batch ->

                    batch.update(tripRef, "status", TripStatus.COMPLETED.value)

                    batch.update(driverRef, "activeTripId", null)

                    batch.update(passengerRef, "activeTripId", null)

                }.await()


                Log.i("MainViewModel", "¡VICTORIA EN BATCH! Viaje $rideId completado exitosamente en el servidor.")

                Log.d("MainViewModel", "Servidor actualizado. Disparando ResetDriverFlowState para limpiar la UI local.")
                // Runs only after the batch succeeds; on failure the trip details stay in state so
                // completion can be tried again.
                onEvent(MainMapEvent.ResetDriverFlowState)


            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Error al completar el viaje.") }
                Log.e("MainViewModel", "Error en el batch para completar el viaje $rideId", e)
            }
        }
    }

    fun acceptPrivateRide(
        rideRequest: PrivateRideRequest,
        driverProfile: UserProfile,
        onSuccessNavigation: () -> Unit
    ) {
        val rideId = rideRequest.id
        val driverId = driverProfile.uid
        val passengerId = rideRequest.passengerId

        // Clears the loading flag here too, since this path returns without launching the accept
        // work.
        if (rideId.isNullOrBlank() || driverId.isNullOrBlank() || passengerId.isNullOrBlank()) {
            val errorMsg = "Error crítico: Faltan IDs para aceptar el viaje."
            Log.e("MainViewModel", "$errorMsg - RideID: $rideId, DriverID: $driverId, PassengerID: $passengerId")
            _uiState.update {
                it.copy(
                    isLoadingDriverAction = false,
                    error = errorMsg
                )
            }
            return
        }

        // Set only after validation passes.
        _uiState.update { it.copy(isLoadingDriverAction = true) }

        Log.i("MainViewModel", "Aceptando viaje $rideId...")

        viewModelScope.launch {
            processAcceptedRide(
                driverId,
                driverProfile,
                this@MainViewModel,
                rideId,
                passengerId,
                onSuccessNavigation
            )
        }
    }

}
