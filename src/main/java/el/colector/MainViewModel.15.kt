package el.colector

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.data.repository.PublicTransportRepository
import el.colector.data.repository.UserPreferencesRepository
import el.colector.features.driver_tools_feature.service.LiveLocationReporterService
import el.colector.model.DriverStatus
import el.colector.model.UserRole
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.UiDriverStatus
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

@HiltViewModel
class MainViewModel @Inject constructor(
    application: Application,
    private val publicTransportRepository: PublicTransportRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val firestore: FirebaseFirestore
    ) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(MainMapUiState())

    // Moves the driver online or offline: updates the Firestore profile, starts or stops
    // the location reporting service, cleans up location data and updates the UI state.
    private fun handleSetDriverOnlineStatus(event: MainMapEvent.SetDriverOnlineStatus) {
        viewModelScope.launch(Dispatchers.IO) {
            val appContext = getApplication<Application>()
            val userId = event.userId

            Log.d("MainViewModel", "INICIO: handleSetDriverOnlineStatus en Dispatchers.IO. User: $userId, Desired: ${event.desiredOnlineStatus}")

            // A blank id cannot address a user document, so stop before touching Firestore or the
            // service.
            if (userId.isBlank()) {
                Log.e("MainViewModel", "Abortado: userId está en blanco.")
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isLoadingUserStatus = false, error = "No se pudo identificar al usuario conductor.") }
                }
                return@launch
            }

            // Going online needs fine location permission; going offline is allowed without it so
            // a driver can always disconnect.
            if (event.desiredOnlineStatus && !_uiState.value.fineLocationPermissionGranted) {
                Log.w("MainViewModel", "Abortado: Intento de poner ONLINE sin permisos de ubicación.")
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isLoadingUserStatus = false, error = "Se requiere permiso de ubicación para conectarse.") }
                    handleEvent(MainMapEvent.PermissionsNeeded)
                }
                return@launch
            }

            // Read role and route from one snapshot taken while setting the loading flag, so the
            // rest of the flow works from a single consistent state, not later changes.
            val currentStateSnapshot = withContext(Dispatchers.Main) {
                _uiState.update { it.copy(isLoadingUserStatus = true) }
                _uiState.value
            }
            val currentUserActualRole = currentStateSnapshot.userRole

            try {
                val userDocUpdates = hashMapOf<String, Any?>("isOnline" to event.desiredOnlineStatus)
                if (event.desiredOnlineStatus) {
                    // The server clock sets the timestamp, so devices with wrong clocks still
                    // record a consistent time.
                    userDocUpdates["lastOnlineTimestamp"] = FieldValue.serverTimestamp()
                }
                // Only public drivers carry an operating route. Going online without an associated
                // route deletes the field so a stale route is not left on the profile.
                if (currentUserActualRole == UserRole.PUBLIC_DRIVER) {
                    if (event.desiredOnlineStatus) {
                        if (!currentStateSnapshot.associatedRouteId.isNullOrBlank()) {
                            userDocUpdates["currentOperatingRouteId"] = currentStateSnapshot.associatedRouteId
                        } else {
                            userDocUpdates["currentOperatingRouteId"] = FieldValue.delete()
                        }
                    } else {
                        userDocUpdates["currentOperatingRouteId"] = FieldValue.delete()
                    }
                }
                // The profile is written before the service starts or stops; if this write throws,
                // the service is left as it was and the catch handles the UI.
                firestore.collection("users").document(userId).update(userDocUpdates).await()
                Log.i("MainViewModel", "ÉXITO: Perfil de 'users' actualizado a isOnline=${event.desiredOnlineStatus} para $userId")

                if (event.desiredOnlineStatus) {
                    Log.d("MainViewModel", "Iniciando lógica para ponerse ONLINE...")
                    val streamingServiceIntent = Intent(appContext, LiveLocationReporterService::class.java).apply {
                        putExtra("el.colector.features.driver_tools_feature.service.EXTRA_DRIVER_ID", userId)
                    }
                    ContextCompat.startForegroundService(appContext, streamingServiceIntent)
                    Log.i("MainViewModel", "LiveLocationReporterService INICIADO para $userId")
                    fetchDeviceLocationInternal(forceRefresh = true)
                } else {
                    Log.d("MainViewModel", "Iniciando lógica para ponerse OFFLINE...")
                    appContext.stopService(Intent(appContext, LiveLocationReporterService::class.java))
                    Log.i("MainViewModel", "LiveLocationReporterService DETENIDO para $userId")

                    if (_uiState.value.currentTripDetails != null) {
                        _uiState.update { it.copy(currentTripDetails = null, currentTripStops = emptyList()) }
                    }
                    when (currentUserActualRole) {
                        UserRole.PUBLIC_DRIVER -> {
                            // Cleanup uses the route the driver was operating, not the associated
                            // route, since that is where the driver was registered as active.
                            val routeThatWasOperated = currentStateSnapshot.currentOperatingRouteId
                            if (!routeThatWasOperated.isNullOrBlank()) {
                                publicTransportRepository.removeActiveDriverFromRoute(routeThatWasOperated, userId)
                            }
                            // Deleting a live location document that does not exist still
                            // succeeds, so this is safe to repeat.
                            firestore.collection("driver_live_locations").document(userId).delete().await()
                            Log.i("MainViewModel", "Conductor PÚBLICO $userId eliminado de sus colecciones activas.")
                        }
                        UserRole.PRIVATE_DRIVER -> {
                            firestore.collection("driver_live_locations").document(userId).delete().await()
                            Log.i("MainViewModel", "Conductor PRIVADO $userId eliminado de 'driver_live_locations'.")
                        }
                        else -> {
                            // Other roles have no live location document, so there is nothing to
                            // clean up.
                            Log.d("MainViewModel", "Poniendo offline a un rol que no es conductor (${currentUserActualRole}), no se limpia ninguna colección de ubicación.")
                        }
                    }
                }

                // Actualizar estados globales
                val newUiStatus = if (event.desiredOnlineStatus) UiDriverStatus.ONLINE else UiDriverStatus.OFFLINE
                val newRepoStatus = if (event.desiredOnlineStatus) DriverStatus.ONLINE else DriverStatus.OFFLINE
                // Local status changes only after the remote update and cleanup succeed, so a
                // failure leaves the stored status unchanged.
                userPreferencesRepository.updateDriverStatus(newRepoStatus)
                Log.i("MainViewModel", "ÉXITO: UserPreferencesRepository actualizado localmente a: ${newRepoStatus.name}")

                withContext(Dispatchers.Main) {
                    _uiState.update {
                        it.copy(
                            isDriverOnline = event.desiredOnlineStatus,
                            driverStatus = newUiStatus,
                            isLoadingUserStatus = false,
                            error = null,
                            isCurrentUserLocationCenteredOnMap = event.desiredOnlineStatus
                        )
                    }
                    // Going offline always ends any passenger-on-bus state; the catch does the
                    // same, so it also runs when going offline fails.
                    if (!event.desiredOnlineStatus) {
                        handleEvent(MainMapEvent.PassengerLeftBus)
                    }
                }
                Log.i("MainViewModel", "FIN: handleSetDriverOnlineStatus completado con éxito.")

            } catch (e: Exception) {
                Log.e("MainViewModel", "EXCEPCIÓN en handleSetDriverOnlineStatus", e)
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isLoadingUserStatus = false, error = e.message ?: "Error al actualizar estado") }
                    if (!event.desiredOnlineStatus) {
                        handleEvent(MainMapEvent.PassengerLeftBus)
                    }
                }
                // A failure going online may come after the service was already started, so stop
                // it here to avoid reporting location for a driver whose profile did not go
                // online.
                if (event.desiredOnlineStatus) {
                    appContext.stopService(Intent(appContext, LiveLocationReporterService::class.java))
                }
            }
        }
    }

}
