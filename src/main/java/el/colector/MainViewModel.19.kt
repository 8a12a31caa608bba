package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import el.colector.ui.main.MainMapUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainViewModel(
    application: Application,
    private val routesApiService: RoutesApiService,
    private val firebaseAuth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val placesClient: PlacesClient
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"
    }

    /**
     * currentUserId is read once, when the view model is built, and is the empty string if no user
     * is signed in at that moment.
     */
    private val _uiState = MutableStateFlow(MainMapUiState(currentUserId = firebaseAuth.currentUser?.uid ?: ""))

    /**
     * Latch for private-ride navigation. Only forcePassengerReset and onPassengerFlowFinished set
     * it back to false.
     */
    private val _isPrivateRideNavigationInitiated = MutableStateFlow(false)
    fun updateDriverLocationInFirestore(latitude: Double, longitude: Double) {
        // Without a signed-in user, nothing is written.
        val currentUserId = firebaseAuth.currentUser?.uid ?: return
        val currentUiState = _uiState.value
        val currentUserRole = currentUiState.userRole
        val currentDriverType = currentUiState.currentUser?.driverType

        viewModelScope.launch {
        }
    }
    private fun performReverseGeocodingInternal(latLng: LatLng, isDestinationSelection: Boolean = false) {
        viewModelScope.launch {
        }
    }
    fun forcePassengerReset() {
        Log.i("MainViewModel_RESET", "¡¡¡FORZANDO RESET TOTAL DEL PASAJERO!!!")

        // This clears more than onPassengerFlowFinished. Pickup and destination, the tracked
        // private ride, route polylines and the request flag are reset too.
        _uiState.update { currentState ->
            currentState.copy(
                // Resetear datos del viaje
                pickupLatLng = null, pickupAddress = "", isLoadingPickupDetails = false,
                destinationLatLng = null, isLoadingDestinationDetails = false,

                // Resetear estado de los viajes
                activeRideRequestId = null,
                activeRideRequestDetails = null,
                assignedDriverDetails = null,
                trackedPrivateRide = null,
                currentRouteBackendPolyline = null,
                partialRoutePolylineForDriverApproach = emptyList(),

                // Resetear banderas de navegación
                shouldNavigateToPassengerRequestRide = false,
                shouldNavigateToPassengerInRideTracking = false,
                shouldPassengerNavigateBackToHomeFromPassengerInRideTracking = false,

                // Resetear la lista de viajes
                rideRequestsList = emptyList()
            )
        }

        // Reseteamos también el cerrojo
        _isPrivateRideNavigationInitiated.value = false
        Log.i("MainViewModel_RESET", "RESET TOTAL COMPLETADO. Todas las banderas de navegación están en FALSE.")
    }
    fun clearViewedRideDetails() {
        // Returning early when nothing is shown avoids launching a coroutine and emitting a state
        // update for no change.
        if (_uiState.value.viewedRideRequestDetails == null) {
            Log.d(TAG, "clearViewedRideDetails: El estado ya estaba limpio, no se necesita acción.")
            return
        }
        viewModelScope.launch {
            Log.d(TAG, "clearViewedRideDetails: Limpiando el estado de la vista previa del viaje.")
            _uiState.update { currentState ->
                currentState.copy(
                    viewedRideRequestDetails = null
                )
            }
        }
    }

    fun onPrivateRideNavigationEventConsumed() {
        // StateFlow replays its current value to every new collector, so the ride is set to null
        // once handled to keep the navigation from firing again.
        _uiState.update { it.copy(trackedPrivateRide = null) }
        Log.d(TAG, "Evento de navegación de viaje privado CONSUMIDO y puesto a NULL.")
    }

    fun storeFcmToken() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // With no signed-in user the coroutine ends quietly, without logging.
                val userId = firebaseAuth.currentUser?.uid ?: return@launch

                val token = FirebaseMessaging.getInstance().token.await() // Espera el token
                Log.i("MainViewModel_FCM", "Token FCM obtenido")

                // Firestore update() fails if the user document does not exist. That failure lands
                // in the catch below.
                firestore.collection("users").document(userId)
                    .update("fcmToken", token)
                    .await() // Espera a que se guarde en Firestore

                Log.i("MainViewModel_FCM", "Token FCM guardado exitosamente en Firestore para el usuario $userId")
            } catch (e: Exception) {
                // One catch covers both the token fetch and the write; nothing is retried.
                Log.e("MainViewModel_FCM", "Error al obtener o guardar el token de FCM", e)
            }
        }
    }
    fun onPassengerFlowFinished() {
        Log.i(TAG, "onPassengerFlowFinished: INVOCADO para la limpieza final del pasajero.")
        // Pickup, destination and trackedPrivateRide are kept here; use forcePassengerReset to
        // clear everything.
        _uiState.update { currentState ->
            currentState.copy(
                // Reseteamos los datos del viaje para el próximo uso
                activeRideRequestId = null,
                activeRideRequestDetails = null,
                assignedDriverDetails = null,
                rideRequestsList = emptyList(),
                // Apagamos las banderas de navegación
                shouldNavigateToPassengerInRideTracking = false,
                shouldPassengerNavigateBackToHomeFromPassengerInRideTracking = false
            )
        }
        Log.d(TAG, "onPassengerFlowFinished: Estado de la UI reseteado.")
        _isPrivateRideNavigationInitiated.value = false
        Log.i(TAG, "onPassengerFlowFinished: ¡CERROJO DESBLOQUEADO! _isPrivateRideNavigationInitiated reseteado a false.")
    }
    private fun loadUserData() {
        val uid = firebaseAuth.currentUser?.uid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val userDoc = firestore.collection("users").document(uid).get().await()
                // A missing field reads as false.
                val membershipActive = userDoc.getBoolean("membershipActive") ?: false

                Log.d(TAG, "Datos de usuario recargados. Membresía activa: $membershipActive")

            } catch (e: Exception) {
                Log.e(TAG, "Error recargando datos de usuario", e)
            }
        }
    }
}
