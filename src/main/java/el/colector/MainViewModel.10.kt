package el.colector

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.model.DriverStatus
import el.colector.model.UserProfile
import el.colector.model.UserRole
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.UiDriverStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()

    private val _uiState = MutableStateFlow(MainMapUiState())

    /**
     * Mirrors loadedUserProfileData from the UI state. It starts as null and only tracks changes
     * while collected, staying active for 5 seconds after the last collector leaves.
     */
    private val userProfile: StateFlow<UserProfile?> = _uiState
        .map { it.loadedUserProfileData }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    private suspend fun loadUserDataAndDriverStatusForCurrentUser() {
        val currentFirebaseUser = firebaseAuth.currentUser
        // UID de la sesión actual
        val currentUserId = currentFirebaseUser?.uid

        // With no session, every user field goes back to its default. Any earlier errorMessage is
        // left as it was.
        if (currentUserId == null) {
            Log.w("MainViewModel", "LUDASFCU: No hay usuario autenticado. Limpiando estado y UserProfile.")
            _uiState.update {
                it.copy(
                    currentUserId = null,
                    loadedUserProfileData = null,
                    userEmail = null, userRole = UserRole.UNKNOWN, masterIsApprovedByAdmin = false,
                    currentDriverStatus = UiDriverStatus.OFFLINE, isDriverOnline = false, isDriverModeActive = false, publicDriverSubRole = null,
                    driverAssociatedRouteId = null,
                )
            }
            return
        }

        Log.i("MainViewModel", "LUDASFCU: Iniciando carga de datos y UserProfile para UID: $currentUserId, Email: ${currentFirebaseUser.email}")
        // Id and email are published before the Firestore read. The missing-document and error
        // branches below never reset them, so they stay set even when the profile fails to load.
        _uiState.update {
            it.copy(
                currentUserId = currentUserId,
                userEmail = currentFirebaseUser.email
            )
        }

        try {
            Log.d("MainViewModel", "LUDASFCU: Consultando Firestore para el documento 'users/$currentUserId'")
            // Suspends until the read completes. A failed read throws and is handled by the catch
            // below.
            val userDocument = firestore.collection("users").document(currentUserId).get().await()
            Log.d("MainViewModel", "LUDASFCU: Documento 'users/$currentUserId' existe: ${userDocument.exists()}")

            if (userDocument.exists()) {
                // 1. Parsear los campos del documento de Firestore
                val roleString = userDocument.getString("role")
                val parsedRole = UserRole.fromString(roleString)
                val dbDriverType = userDocument.getString("driverType")
                val dbPublicSubRole = userDocument.getString("publicDriverSubRole")
                // A missing or non-boolean field counts as not approved.
                val isMasterLiveApproved = userDocument.getBoolean("masterIsApprovedByAdmin") ?: false
                val dbAssociatedRouteId = userDocument.getString("associatedRouteId")
                val statusDetailFromDb = userDocument.getString("statusDetail")
                val parsedStatus = DriverStatus.fromString(statusDetailFromDb)
                val currentDriverUiStatus = UiDriverStatus.fromDomain(parsedStatus)

                // 2. Construir y asignar el `loadedUserProfileData`
                val profileObject = UserProfile(
                    uid = currentUserId,
                    email = currentFirebaseUser.email ?: "",
                    role = parsedRole.name,
                    driverType = dbDriverType,
                    publicDriverSubRole = dbPublicSubRole,
                    masterIsApprovedByAdmin = isMasterLiveApproved,
                    associatedRouteId = dbAssociatedRouteId,
                )
                Log.d("MainViewModel", "LUDASFCU: UserProfile construido para $currentUserId: $profileObject")

                // 3. Actualizar `_uiState` con el perfil construido.
                _uiState.update {
                    it.copy(
                        loadedUserProfileData = profileObject,
                        userRole = parsedRole,
                        currentDriverStatus = currentDriverUiStatus,
                        isDriverOnline = currentDriverUiStatus == UiDriverStatus.ONLINE,
                        masterIsApprovedByAdmin = isMasterLiveApproved,
                        publicDriverSubRole = dbPublicSubRole,
                        driverAssociatedRouteId = dbAssociatedRouteId
                    )
                }

                // El modo conductor solo está activo para un conductor en línea
                val newIsDriverModeActive = parsedRole.isDriver() && currentDriverUiStatus == UiDriverStatus.ONLINE
                // Derived after the main update from role and status, so it is true only for a
                // driver role whose status is ONLINE. The state is written only when the value
                // actually changes.
                if (_uiState.value.isDriverModeActive != newIsDriverModeActive) {
                    _uiState.update { it.copy(isDriverModeActive = newIsDriverModeActive) }
                    Log.d("MainViewModel", "LUDASFCU: isDriverModeActive actualizado a: $newIsDriverModeActive")
                }

            } else {
                // Si el documento no se encuentra, limpiamos el `loadedUserProfileData`
                Log.w("MainViewModel", "LUDASFCU: No se encontró documento para UID: $currentUserId. Limpiando UserProfile y asignando rol UNKNOWN.")
                _uiState.update {
                    it.copy(
                        loadedUserProfileData = null,
                        errorMessage = "No se pudieron cargar los detalles del usuario.",
                        userRole = UserRole.UNKNOWN,
                        currentDriverStatus = UiDriverStatus.OFFLINE,
                        isDriverOnline = false,
                        publicDriverSubRole = null,
                        masterIsApprovedByAdmin = false,
                        isDriverModeActive = false,
                        driverAssociatedRouteId = null
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "LUDASFCU: Error al cargar datos para UID: $currentUserId", e)
            // Status is ERROR here but OFFLINE when the document is missing, which keeps a failed
            // read distinct from an absent profile. A null exception message shows up as "null" in
            // the text.
            _uiState.update {
                it.copy(
                    loadedUserProfileData = null,
                    errorMessage = "Error al cargar datos: ${e.message}",
                    userRole = UserRole.UNKNOWN,
                    currentDriverStatus = UiDriverStatus.ERROR,
                    isDriverOnline = false,
                    publicDriverSubRole = null,
                    masterIsApprovedByAdmin = false,
                    isDriverModeActive = false,
                    driverAssociatedRouteId = null
                )
            }
        }
    }

    /**
     * The context is only used for this check and is not kept by the ViewModel.
     */
    private fun handleCheckInitialPermissions(context: Context) {
        Log.d("MainViewModel", "Manejando evento: CheckInitialPermissions. Verificando estado real de los permisos.")

        // Fine and coarse are checked separately because coarse can be granted without fine.
        val hasFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        Log.d("MainViewModel", "Estado real: Fine=$hasFineLocation, Coarse=$hasCoarseLocation")

        // Usamos la misma función interna para procesar el resultado del chequeo inicial.
        handlePermissionsResultInternal(hasFineLocation, hasCoarseLocation)
    }

}
