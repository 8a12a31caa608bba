package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import el.colector.model.DriverStatus
import el.colector.model.UserProfile
import el.colector.model.UserRole
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.UiDriverStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"
    }

    private var userDataListenerRegistration: ListenerRegistration? = null
    private val firestore = FirebaseFirestore.getInstance()
    private val _uiState = MutableStateFlow(MainMapUiState())
    private val _uiEvent = Channel<UiEvent>()
    private val _isPrivateRideNavigationInitiated = MutableStateFlow(false)

    private fun loadAndObserveCurrentUserData(userId: String) {
        Log.d(TAG, "L&ODCU: INICIANDO para UID: $userId. Cancelando listeners previos si existen.")
        // The old registration is removed first, so only one user listener is ever active. Calling
        // this again for another uid replaces it.
        userDataListenerRegistration?.remove()
        userDataListenerRegistration = null

        userDataListenerRegistration = firestore.collection("users").document(userId)
            .addSnapshotListener { document, error ->
                if (error != null) {
                    Log.e(TAG, "L&ODCU: Error en el listener de datos para $userId", error)
                    return@addSnapshotListener
                }

                if (document != null && document.exists()) {
                    Log.d(TAG, "L&ODCU: Recibido snapshot para $userId.")
                    // A mapping failure or a null result still yields a profile carrying the
                    // document id. The uid always comes from the document id, not from the stored
                    // field.
                    val userProfile = try {
                        document.toObject(UserProfile::class.java)?.copy(uid = document.id)
                    } catch (e: Exception) {
                        Log.e(TAG, "L&ODCU: Fallo en CustomClassMapper. Creando UserProfile vacío.", e)
                        null
                    } ?: UserProfile(uid = document.id)

                    // Priorizamos la URL de Firestore si no está vacía.
                    val finalProfile = userProfile.copy(
                        profileImageUrl = document.getString("profileImageUrl")?.takeIf { it.isNotBlank() }
                            ?: userProfile.profileImageUrl // Mantiene la URL de CustomClassMapper si Firestore no tiene una válida.
                    )

                    val role = UserRole.fromString(finalProfile.role)
                    // A missing isOnline field counts as offline.
                    val isDriverOnline = document.getBoolean("isOnline") ?: false
                    Log.d(TAG, "LÃODCU: Procesando perfil final. Rol: $role, Online: $isDriverOnline, URL Imagen: ${finalProfile.profileImageUrl}")

                    _uiState.update { currentState ->
                        currentState.copy(
                            currentUserName = finalProfile.uid,
                            currentUserProfile = finalProfile,
                            currentUserRole = role,
                            driverStatus = if (isDriverOnline) UiDriverStatus.ONLINE else UiDriverStatus.OFFLINE,
                            driverStatusSwitch = isDriverOnline,
                            selectedPublicDriverSubRole = finalProfile.publicDriverSubRole,
                            canUserCreateAdsForBusiness = role.isDriver(),
                            currentAssociatedRouteId = finalProfile.associatedRouteId
                        )
                    }

                    val activeTripId = document.getString("activeTripId")
                    // Observes the trip only when the id differs from the current one, so repeated
                    // user snapshots don't attach the same trip again. If clearing activeTripId in
                    // Firestore fails after the local trip is cleared, the next snapshot starts
                    // observing that trip again.
                    if (!activeTripId.isNullOrBlank() && activeTripId != _uiState.value.currentTripId) {
                        Log.i(TAG, "L&ODCU: Viaje activo $activeTripId detectado. Recuperando...")
                        observeActiveTrip(userId, activeTripId)
                    } else if (activeTripId.isNullOrBlank() && _uiState.value.currentTripId != null) {
                        Log.d(TAG, "L&ODCU: activeTripId es nulo en Firestore. El viaje probablemente terminó. Dejando que el listener del viaje limpie el estado.")
                    }

                } else {
                    Log.w(TAG, "L&ODCU: El documento del usuario $userId ya no existe o es nulo.")
                    // If the user document is missing, every listener is cancelled and the state
                    // is reset to a fresh one with role UNKNOWN.
                    cancelAllFirestoreListeners()
                    _uiState.update { MainMapUiState(currentUserRole = determineUserRoleFromBuildConfig()) }
                }
            }
    }

    fun onPassengerRatingDismissed() {
        Log.d(TAG, "onPassengerRatingDismissed: INVOCADO para la limpieza final del pasajero.")
        val passengerId = getCurrentUserId() ?: return

        viewModelScope.launch {
            // --- PASO 1: Emitir evento de navegación ---
            Log.d(TAG, "onPassengerRatingDismissed: PASO 1 - Emitiendo UiEvent.NavigateUp.")
            // _uiEvent is an unbuffered Channel, so send suspends until a collector takes the
            // event. The state is therefore cleared only after NavigateUp has been received and
            // the delay has passed.
            _uiEvent.send(UiEvent.NavigateUp)

            // --- PASO 2: Pequeño delay ---
            delay(100)

            // --- PASO 3: Limpiar el estado GLOBAL de la app ---
            _uiState.update {
                it.copy(
                    showPassengerRatingDialog = false,
                    rideRequestPendingRating = null,
                    currentTripId = null,
                    currentTripData = null,
                    showRideNotConfirmedDialog = false,
                    rideNotConfirmedDialogDetails = null
                )
            }
            Log.d(TAG, "onPassengerRatingDismissed: PASO 3 - Estado GLOBAL limpiado de forma segura.")

            // --- PASO 4: DESBLOQUEAR EL PATRÓN DE NAVEGACIÓN DEL VIEWMODEL ---
            _isPrivateRideNavigationInitiated.value = false
            Log.i(TAG, "onPassengerRatingDismissed: ¡CERROJO DESBLOQUEADO! _isPrivateRideNavigationInitiated reseteado a false.")

            // --- PASO 5: Limpiar el campo activeTripId en Firestore ---
            try {
                // A failure here is only logged. The local state above is already cleared either
                // way.
                firestore.collection("users").document(passengerId).update("activeTripId", null).await()
                Log.i(TAG, "onPassengerRatingDismissed: 'activeTripId' limpiado en Firestore.")
            } catch (e: Exception) {
                Log.e(TAG, "onPassengerRatingDismissed: Falló al limpiar 'activeTripId' en Firestore.", e)
            }
        }
    }

    fun observeDriverStatusUpdates(driverStatusFlowFromAuth: StateFlow<DriverStatus>) {
        viewModelScope.launch {
            driverStatusFlowFromAuth.collectLatest { status ->
                _uiState.update { state ->
                    val canCreate = state.currentUserRole.isDriver() && status == DriverStatus.ACTIVE
                    state.copy(canCreateRides = canCreate)
                }
            }
        }
    }

    private fun determineUserRoleFromBuildConfig(): UserRole {
        Log.d(TAG, "determineUserRoleFromBuildConfig: No longer using BuildConfig. Defaulting to UNKNOWN.")
        // Always returns UNKNOWN.
        return UserRole.UNKNOWN
    }

    private fun handleSelectPassengerDestination(point: LatLng) {
        // A placeholder address and a loading flag are shown until geocoding finishes.
        _uiState.update {
            it.copy(
                selectedDestinationAddress = "Buscando dirección...",
                isLoadingPassengerFares = true
            )
        }

        // La geocodificación inversa se hace en IO y el resultado se aplica en Main.
        viewModelScope.launch(Dispatchers.IO) {
            // Errors and empty results become the displayed address text instead of propagating.
            val address = try {
                // This asks for at most one result. The lookup blocks, which is why it runs on IO.
                val addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1)
                if (!addresses.isNullOrEmpty()) {
                    addresses[0].getAddressLine(0) ?: "Dirección no encontrada"
                } else {
                    "Dirección no disponible"
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error en la geocodificación inversa", e)
                "Error al obtener la dirección"
            }

            // The UI state update goes back to Main.
            withContext(Dispatchers.Main) {
                updateDestinationAddress(address, point)
            }
        }
    }
}
