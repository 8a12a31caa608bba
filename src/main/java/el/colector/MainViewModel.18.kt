package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import el.colector.data.repository.LocationRepository
import el.colector.data.repository.UserPreferencesRepository
import el.colector.model.UserRole
import el.colector.ui.main.MainMapUiState
import el.colector.util.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val firebaseAuth = FirebaseAuth.getInstance()

    private val firestore = FirebaseFirestore.getInstance()

    private val locationRepository = LocationRepository()

    private val userPreferencesRepository = UserPreferencesRepository(application)

    private val _uiState = MutableStateFlow(MainMapUiState())

    /**
     * Fetches the device location into the UI state; for an online driver it also uploads it to
     * the active service and the user profile.
     */
    private fun fetchDeviceLocationInternal(isInitialFetch: Boolean, isOnlineStatusChange: Boolean = false) {
        Log.d("MainViewModel", "fetchDeviceLocationInternal llamado. isInitialFetch: $isInitialFetch, isOnlineStatusChange: $isOnlineStatusChange")
        viewModelScope.launch {
            // The OR keeps a flag already set by another running fetch; a non-initial fetch never
            // clears the initial-fetch flag.
            _uiState.update {
                it.copy(
                    isLoadingLocation = true,
                    isFetchingInitialUserLocation = isInitialFetch || it.isFetchingInitialUserLocation,
                    isFetchingDeviceLocation = isInitialFetch || it.isFetchingDeviceLocation
                )
            }
            try {
                when (val locationResult = locationRepository.getCurrentLocation()) {
                    is Result.Success -> {
                        val newLocationData: LatLng = locationResult.data
                        Log.i("MainViewModel", "fetchDeviceLocationInternal: Ubicación obtenida: $newLocationData")

                        _uiState.update {
                            it.copy(
                                deviceLatLng = newLocationData,
                                isLoadingLocation = false,
                                isFetchingInitialUserLocation = if (isInitialFetch) false else it.isFetchingInitialUserLocation,
                                lastUpdate = System.currentTimeMillis(),
                                isFetchingDeviceLocation = false
                            )
                        }

                        // ==========================================
                        // === LÓGICA DE FIRESTORE DUAL ===
                        // ==========================================

                        // Creamos el objeto GeoPoint para el enlace
                        val geoPoint = GeoPoint(newLocationData.latitude, newLocationData.longitude)

                        Log.d("MainViewModel", "[DriverConsoleLink] Ubicación enviada al link: $geoPoint")

                        // Reread after the update above, so the driver check uses the role and
                        // online flag current when the location arrives, not at launch.
                        val currentUiState = _uiState.value

                        // Validamos: ¿Es conductor y está ONLINE?
                        if (currentUiState.userRole.isDriver && currentUiState.isDriverOnline) {

                            Log.i("MainViewModel", ">>> CONDUCTOR ONLINE DETECTADO. EJECUTANDO ACTUALIZACIÓN DOBLE <<<")

                            // 1. Actualizar Servicio Activo
                            updateDriverLocationInFirestore(newLocationData.latitude, newLocationData.longitude)

                            // 2. Actualizar Perfil de Usuario
                            val userId = firebaseAuth.currentUser?.uid
                            if (userId != null) {
                                // Failure here is caught on its own and only logged; the location
                                // state above is already committed.
                                try {
                                    // serverTimestamp is filled in by Firestore on write, so the
                                    // stored time does not depend on the device clock.
                                    val userUpdates = hashMapOf<String, Any>(
                                        "lastKnownLocation" to geoPoint
                                        ,
                                        // Guardamos también cuándo se actualizó
                                        "lastLocationUpdate" to FieldValue.serverTimestamp()
                                    )

                                    firestore.collection("users").document(userId)
                                        .update(userUpdates)
                                        .await() // Esperamos confirmación

                                    Log.d("MainViewModel", "Perfil de usuario actualizado correctamente.")
                                } catch (e: Exception) {
                                    Log.e("MainViewModel", "Error actualizando perfil de usuario", e)
                                }
                            }
                        } else {
                            Log.d("MainViewModel", "No se sube ubicación: Rol=${currentUiState.userRole}, Online=${currentUiState.isDriverOnline}")
                        }

                    }  // === FIN DE BLOQUE SUCCESS ===
                    is Result.Error -> {
                        Log.e("MainViewModel", "fetchDeviceLocationInternal: Fallo al obtener ubicación", locationResult.exception)
                        _uiState.update {
                            it.copy(
                                isLoadingLocation = false,
                                isFetchingDeviceLocation = false,
                                // Si ya teníamos permiso, lo mantenemos
                                fineLocationPermissionGranted = if (locationResult.exception is SecurityException) false else it.fineLocationPermissionGranted
                            )
                        }
                    }

                    is Result.Loading -> {
                        // Sin ubicación nueva: solo se cierran los indicadores de carga.
                        _uiState.update { it.copy(isLoadingLocation = false, isFetchingDeviceLocation = false) }
                    }
                }  // === FIN DEL BLOQUE WHEN ===
            } catch (e: Exception) {
                // Catches anything thrown in the Success branch, including from
                // updateDriverLocationInFirestore, and only resets the loading flags.
                Log.e("MainViewModel", "fetchDeviceLocationInternal: Excepción general", e)
                _uiState.update { it.copy(isLoadingLocation = false, isFetchingDeviceLocation = false) }
            }
        }
    }





    /**
     * Every call starts another collector. After an error, catch logs it and collection ends.
     */
    fun loadRecentSearches() {
        viewModelScope.launch {
            userPreferencesRepository.getRecentSearches()
                .catch { e -> Log.e("MainViewModel", "loadRecentSearches: error", e) }
                .collect { recentSearches ->
                    _uiState.update { it.copy(recentSearches = recentSearches) }
                }
        }
    }

    fun addSearchToRecentAndUpdateUi(query: String) {
        // Blank queries are not stored.
        if (query.isNotBlank()) {
            viewModelScope.launch {
                userPreferencesRepository.addRecentSearch(query)
            }
        }
    }
    /**
     * Checks login, a known role and, for a public driver going online, a route, before any
     * network call. Each failed check sets error and returns.
     */
    fun setDriverOnlineStatus(newStatusOnline: Boolean, operatingRouteIdForPublicDriver: String?) {
        Log.i("MainViewModel", "setDriverOnlineStatus INVOCADO con newStatusOnline: $newStatusOnline, operatingRouteId: $operatingRouteIdForPublicDriver. Current UI isDriverOnline: ${_uiState.value.isDriverOnline}, current userRole: ${_uiState.value.userRole}")

        val currentUser = firebaseAuth.currentUser
        val userId = currentUser?.uid
        if (userId == null) {
            Log.e("MainViewModel", "setDriverOnlineStatus: Usuario no logueado.")
            _uiState.update { it.copy(error = "Usuario no autenticado para cambiar estado.") }
            return
        }

        val currentUiStateSnapshot = _uiState.value
        val currentUserActualRole = currentUiStateSnapshot.userRole
        if (currentUserActualRole == UserRole.UNKNOWN) {
            Log.e("MainViewModel", "setDriverOnlineStatus: Rol de usuario desconocido.")
            _uiState.update { it.copy(error = "No se pudo determinar el rol para cambiar estado.") }
            return
        }

        // Solo el conductor público opera sobre una ruta: la indicada o, si falta, la asociada
        val routeIdToUseForPublicDriver = if (currentUserActualRole == UserRole.PUBLIC_DRIVER) {
            // A blank route id counts as absent and falls back to associatedRouteId.
            operatingRouteIdForPublicDriver?.takeIf { it.isNotBlank() }
                ?: currentUiStateSnapshot.associatedRouteId
        } else {
            null
        }

        // Only going online needs a route; a public driver may always go offline without one.
        if (currentUserActualRole == UserRole.PUBLIC_DRIVER && newStatusOnline && routeIdToUseForPublicDriver.isNullOrBlank()) {
            Log.w("MainViewModel", "setDriverOnlineStatus: Conductor PÚBLICO ($userId) intentando ponerse Online sin una ruta de operación.")
            _uiState.update {
                it.copy(
                    locationErrorMessage = null,
                    error = "Debes tener una ruta asignada para operar o seleccionar una para ponerte en línea."
                )
            }
            return
        }

        viewModelScope.launch {
            try {
                // Non-public roles send a null operatingRouteId, which clears any route stored on
                // the profile.
                val statusUpdates = hashMapOf<String, Any?>(
                    "isOnline" to newStatusOnline,
                    "operatingRouteId" to routeIdToUseForPublicDriver
                )
                // Local state changes only after Firestore accepts the write; on failure
                // isDriverOnline stays as it was and the error is only logged, not put in error.
                firestore.collection("users").document(userId)
                    .update(statusUpdates)
                    .await()

                _uiState.update { it.copy(isDriverOnline = newStatusOnline) }
                if (newStatusOnline) {
                    // Runs only after the write succeeds and isDriverOnline is set above, so this
                    // fetch reaches the upload branch as an online driver.
                    fetchDeviceLocationInternal(isInitialFetch = false, isOnlineStatusChange = true)
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "setDriverOnlineStatus: error actualizando estado (rol=$currentUserActualRole)", e)
            }
        }
    }

}
