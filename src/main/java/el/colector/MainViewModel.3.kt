package el.colector

import android.app.Application
import android.location.Location
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import el.colector.model.PrivateVehicleType
import el.colector.model.Trip
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.util.GeoHashUtils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var _uiState: MutableStateFlow<MainMapUiState>
    private lateinit var _uiEvent: Channel<UiEvent>

    private lateinit var firestore: FirebaseFirestore
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var _createdRideId: MutableStateFlow<String?>
    private var rideStatusListener: ListenerRegistration? = null
    private var activeTripListener: ListenerRegistration? = null

    private fun createPrivateRideRequest(
        origin: GeoPoint,
        originAddress: String,
        destination: GeoPoint,
        destinationAddress: String,
        vehicleType: PrivateVehicleType,
        estimatedFare: Double
    ) {
        viewModelScope.launch {
            // Both flags are set before the auth check, so every exit path below must reset them.
            _uiState.update { it.copy(isSearchingForDriver = true, rideRequestError = null, isRequestingRide = true) }

            val currentUser = firebaseAuth.currentUser
            if (currentUser == null) {
                _uiState.update {
                    it.copy(
                        rideRequestError = "Error: Usuario no autenticado.",
                        isRequestingRide = false,
                        isSearchingForDriver = false
                    )
                }
                return@launch
            }

            // A 9-character geohash of the origin is stored with the request, so it can be matched
            // by area as well as by exact point.
            val geohash = GeoHashUtils.encode(origin.latitude, origin.longitude, 9)

            val rideData = hashMapOf(
                "passengerId" to currentUser.uid,
                "passengerName" to (currentUser.displayName ?: "Usuario"),
                "status" to "pending_acceptance",
                "origin" to origin,
                "originAddress" to originAddress,
                "destination" to destination,
                "destinationAddress" to destinationAddress,
                "geohash" to geohash,
                "createdAt" to FieldValue.serverTimestamp(),
                "requestTimestamp" to FieldValue.serverTimestamp(),
                "vehicleType" to vehicleType.name,
                "vehicleTypeRequested" to vehicleType.name,
                "estimatedFare" to estimatedFare
            )

            firestore.collection("private_ride_requests")
                .add(rideData)
                .addOnSuccessListener { docRef ->
                    _createdRideId.update { docRef.id }
                }
                .addOnFailureListener { e ->
                    Log.e("MainViewModel", "MainViewModel: Error al crear la solicitud de viaje privado", e)
                    _uiState.update {
                        it.copy(
                            rideRequestError = "No se pudo crear la solicitud. Inténtalo de nuevo.",
                            isRequestingRide = false,
                            isSearchingForDriver = false
                        )
                    }
                }
        }
    }

    fun clearCreatedRideId() {
        // Reset after use, so the same id is not handled twice.
        _createdRideId.value = null
    }
    
    fun listenToRideRequestStatus(rideId: String) {
        // Replaces any earlier listener, so calling this again for another ride never leaves two
        // listeners running.
        rideStatusListener?.remove()
        Log.d("MainViewModel", "Iniciando escucha de SOLICITUD para rideId: $rideId")
        rideStatusListener = firestore.collection("private_ride_requests").document(rideId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("MainViewModel", "Error escuchando solicitud $rideId:", error)
                    return@addSnapshotListener
                }

                if (snapshot != null && snapshot.exists()) {
                    val newStatus = snapshot.getString("status")
                    Log.i("MainViewModel", "Estado de solicitud cambió a: $newStatus")
                    
                    when (newStatus) {
                        "accepted" -> {
                            Log.i("MainViewModel", "¡Solicitud ACEPTADA! Cambiando a escucha de VIAJE ACTIVO.")
                            // Order matters: the request listener is stopped before the
                            // active-trip listener is attached to the same document, so only one
                            // listener handles its updates.
                            _uiState.update { it.copy(isSearchingForDriver = false) }
                            stopListeningToRideStatus()
                            listenToActiveTrip(rideId)
                        }
                        "expired" -> {
                            // An expired request is cancelled first, then handled in a coroutine
                            // because this callback is not suspending.
                            onEvent(MainMapEvent.CancelRideRequest)
                            viewModelScope.launch { handleExpiredRideRequest(this@MainViewModel) }
                        }
                    }
                } else {
                    // A deleted request document is treated like a cancellation.
                    Log.w("MainViewModel", "El documento de la solicitud $rideId ya no existe.")
                    onEvent(MainMapEvent.CancelRideRequest)
                }
            }
    }

    private fun listenToActiveTrip(tripId: String) {
        activeTripListener?.remove()
        activeTripListener = null
        Log.i("MainViewModel", "Iniciando escucha de VIAJE ACTIVO para Pasajero: $tripId")
        activeTripListener = firestore.collection("private_ride_requests").document(tripId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("MainViewModel", "Error escuchando viaje activo (pasajero) $tripId", error)
                    onPassengerFlowFinished()
                    return@addSnapshotListener
                }

                if (snapshot != null && snapshot.exists()) {
                    // The id comes from the snapshot, so currentTrip and completedTripDetails
                    // always carry the document id. If mapping fails, the flow ends as if the trip
                    // were gone.
                    val updatedTrip = snapshot.toObject(Trip::class.java)?.copy(id = snapshot.id)
                    if (updatedTrip == null) {
                        onPassengerFlowFinished()
                        return@addSnapshotListener
                    }

                    val status = updatedTrip.status.lowercase()
                    when {
                        // Any status starting with "cancelled" ends the trip, like "completed"
                        status == "completed" || status.startsWith("cancelled") -> {
                            Log.i("MainViewModel", "[PASAJERO] Viaje finalizado o cancelado. Deteniendo listener y preparando UI final.")
                            // Removed before the UI is updated, so later snapshots of the finished
                            // trip cannot overwrite the final state.
                            activeTripListener?.remove()
                            activeTripListener = null
                            
                            if (status == "completed") {
                                _uiState.update { it.copy(completedTripDetails = updatedTrip, isSearchingForDriver = false) }
                            } else {
                                viewModelScope.launch { handleActiveTripFinished(this@MainViewModel) }
                            }
                        }
                        status == "accepted" || status == "ongoing" -> {
                            _uiState.update { it.copy(currentTrip = updatedTrip, isSearchingForDriver = false) }
                        }
                    }
                } else {
                    // Trip document deleted: the passenger flow is cleared the same way as on an
                    // error.
                    Log.w("MainViewModel", "El documento del viaje $tripId ya no existe. Limpiando flujo del pasajero.")
                    onPassengerFlowFinished()
                }
            }
    }

    fun stopListeningToRideStatus() {
        Log.d("MainViewModel", "MainViewModel deteniendo la escucha de estado del viaje.")
        rideStatusListener?.remove()
        rideStatusListener = null
    }

    fun onLocationUpdate(location: Location) {
        val geoPoint = GeoPoint(location.latitude, location.longitude)
        // The location is only stored in UI state here. Nothing is written to Firestore.
        _uiState.update { it.copy(currentUserLocation = geoPoint) }
        Log.d("MainViewModel", "[DriverConsoleLink] Ubicación enviada al link: $geoPoint")
    }

    private fun sendUiEvent(event: UiEvent) {
        // send suspends if the channel is full, so it runs in viewModelScope rather than blocking
        // the caller.
        viewModelScope.launch {
            _uiEvent.send(event)
        }
    }

    lateinit var routeIdToDisplayOnMap: StateFlow<String?>
        private set

    lateinit var isDisplayingSpecificRouteDetailView: StateFlow<Boolean>
        private set

    lateinit var monitoredDriversForMasterMap: StateFlow<List<DriverMapMarkerInfo>>
        private set

    lateinit var masterMonitoringError: StateFlow<String?>
        private set

}
