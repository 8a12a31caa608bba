/*
 * Keeps authentication and driver-status state for the auth and driver screens, each value a
 * read-only StateFlow over a private MutableStateFlow. A FirebaseAuth listener added in init
 * copies the signed-in user into authState and reloads the profile, or resets status and profile
 * on sign-out. Driver status is stored in the user's document in the Firestore users collection as
 * statusDetail, isOnline and lastSeen; an update shows LOADING and restores the prior value on
 * failure. Login, registration, logout and password reset run in viewModelScope, report via
 * callbacks or authErrorMsg, and start or stop LiveLocationReporterService.
 */
package el.colector.ui.auth

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import el.colector.features.driver_tools_feature.service.LiveLocationReporterService
import el.colector.model.DriverStatus
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * Declared open with updateDriverOnlineStatus as its only open method, so a subclass can replace
 * just the status update; Hilt supplies the Application, used for starting services and checking
 * permissions, plus the three Firebase instances.
 */
@HiltViewModel
open class AuthViewModel @Inject constructor(
    private val application: Application,
    private val firebaseAuth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val storage: FirebaseStorage
) : ViewModel() {

    companion object {
        private const val TAG = "AuthViewModel"
    }

    /**
     * Carries currentUser, isLoadingAuth and authErrorMsg; authErrorMsg also holds the success
     * text from sendPasswordResetEmail, so a non-null value is not always an error.
     */
    private val _authState = MutableStateFlow(AuthScreenState())
    val authState: StateFlow<AuthScreenState> = _authState.asStateFlow()

    /**
     * Set only while loadDriverInitialStatus reads the status, and reset on logout; status writes
     * report progress through isUpdatingDriverStatus instead.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _generalAuthError = MutableStateFlow<String?>(null)
    val generalAuthError: StateFlow<String?> = _generalAuthError.asStateFlow()

    /**
     * Filled by the form through setIdentityCardUriForRegistration, uploaded by registerUser, and
     * cleared after a successful registration or on logout; a failed registration keeps it for a
     * retry.
     */
    private val _identityCardUriForRegistration = MutableStateFlow<Uri?>(null)
    val identityCardUriForRegistration: StateFlow<Uri?> = _identityCardUriForRegistration.asStateFlow()

    private val _availableMasterRouteCodes = MutableStateFlow<List<String>>(emptyList())
    val availableMasterRouteCodes: StateFlow<List<String>> = _availableMasterRouteCodes.asStateFlow()

    private val _routeCodeValidationError = MutableStateFlow<String?>(null)
    val routeCodeValidationError: StateFlow<String?> = _routeCodeValidationError.asStateFlow()

    private val _isProcessingRouteCode = MutableStateFlow(false)
    val isProcessingRouteCode: StateFlow<Boolean> = _isProcessingRouteCode.asStateFlow()

    /**
     * Starts OFFLINE; this class sets LOADING only while updateDriverOnlineStatus waits on
     * Firestore, and sets UNKNOWN directly only when loadDriverInitialStatus fails to read the
     * document.
     */
    private val _driverStatus = MutableStateFlow(DriverStatus.OFFLINE)
    val driverStatus: StateFlow<DriverStatus> = _driverStatus.asStateFlow()

    /**
     * True from just before a status write starts until its coroutine finishes; while true, a
     * repeated request for the current status is not treated as a no-op.
     */
    private val _isUpdatingDriverStatus = MutableStateFlow(false)
    val isUpdatingDriverStatus: StateFlow<Boolean> = _isUpdatingDriverStatus.asStateFlow()

    private val _driverStatusUpdateError = MutableStateFlow<String?>(null)
    val driverStatusUpdateError: StateFlow<String?> = _driverStatusUpdateError.asStateFlow()

    /**
     * Email comes straight from the FirebaseUser, while the role comes from Firestore or is
     * replaced by one of three fixed messages, so both being null means no profile is loaded.
     */
    private val _currentUserEmail = MutableStateFlow<String?>(null)
    val currentUserEmail: StateFlow<String?> = _currentUserEmail.asStateFlow()

    private val _currentUserRole = MutableStateFlow<String?>(null)
    val currentUserRole: StateFlow<String?> = _currentUserRole.asStateFlow()

    // Kept so onCleared can remove it from the shared FirebaseAuth.
    private val authStateListener: FirebaseAuth.AuthStateListener

    init {
        // Firebase calls this listener once after registration and again on every sign-in or
        // sign-out; it does not load the driver status, so a later sign-in gets that from
        // loginUser.
        authStateListener = FirebaseAuth.AuthStateListener { authInstance ->
            _authState.value = _authState.value.copy(currentUser = authInstance.currentUser)
            if (authInstance.currentUser == null) {
                Log.d(TAG, "AuthStateListener: Usuario es null. Limpiando DriverStatus.")
                // Status is reset here as well as in logout, because the injected FirebaseAuth can
                // be signed out by code outside this class.
                _driverStatus.value = DriverStatus.OFFLINE
                clearUserProfile()
            } else {
                Log.d(TAG, "AuthStateListener: Usuario actual: ${authInstance.currentUser?.uid}")
                fetchCurrentUserProfile()
            }
        }
        firebaseAuth.addAuthStateListener(authStateListener)
        // Carga inicial del estado del conductor
        _authState.value = AuthScreenState(currentUser = firebaseAuth.currentUser)
        // Only a session already present at construction gets its status loaded here; its email
        // and role come from the listener's first call.
        if (firebaseAuth.currentUser != null) {
            loadDriverInitialStatus()
        } else {
            clearUserProfile()
        }
    }

    override fun onCleared() {
        firebaseAuth.removeAuthStateListener(authStateListener)
        super.onCleared()
    }

    /**
     * Sets the email synchronously and the role after a Firestore read. The role ends as the
     * stored value, or a fixed text when the field is absent, the document is missing or the read
     * fails, so it is never null after a call for a signed-in user. The listener and loginUser
     * both call this on login, so two reads can run and the later one to finish wins.
     */
    fun fetchCurrentUserProfile() {
        val firebaseUser = firebaseAuth.currentUser
        if (firebaseUser != null) {
            _currentUserEmail.value = firebaseUser.email
            Log.d(TAG, "fetchCurrentUserProfile: Email establecido a ${_currentUserEmail.value} desde FirebaseUser.")

            viewModelScope.launch {
                try {
                    Log.d(TAG, "fetchCurrentUserProfile: Buscando rol para UID: ${firebaseUser.uid} en Firestore.")
                    // firebaseUser is captured before launch, so the read and the role written
                    // both refer to the user seen when the call started.
                    val userDocument = firestore.collection("users").document(firebaseUser.uid).get().await()
                    if (userDocument.exists()) {
                        val roleFromDb = userDocument.getString("role")
                        _currentUserRole.value = roleFromDb ?: "Rol no especificado"
                        Log.i(TAG, "fetchCurrentUserProfile: Rol cargado: '$roleFromDb' para UID: ${firebaseUser.uid}. VM: ${_currentUserRole.value}")
                    } else {
                        _currentUserRole.value = "Perfil no encontrado"
                        Log.w(TAG, "fetchCurrentUserProfile: Documento de usuario no encontrado en Firestore para UID: ${firebaseUser.uid}.")
                    }
                } catch (e: Exception) {
                    // Any exception from the read leaves a fixed text as the role rather than
                    // null, which a caller can tell apart from the signed-out state.
                    _currentUserRole.value = "Error al cargar rol"
                    Log.e(TAG, "fetchCurrentUserProfile: Error al leer rol de Firestore para UID: ${firebaseUser.uid}", e)
                }
            }
        } else {
            Log.d(TAG, "fetchCurrentUserProfile: No hay usuario de Firebase, limpiando perfil.")
            clearUserProfile()
        }
    }

    private fun clearUserProfile() {
        // Returns early when both values are already null, which only skips the log; StateFlow
        // would ignore the equal writes anyway.
        if (_currentUserEmail.value == null && _currentUserRole.value == null) {
            Log.d(TAG, "clearUserProfile: Perfil ya estaba limpio, no se requiere acción.")
            return
        }
        Log.d(TAG, "clearUserProfile: Limpiando email y rol. Anterior email: ${_currentUserEmail.value}, anterior rol: ${_currentUserRole.value}")
        _currentUserEmail.value = null
        _currentUserRole.value = null
    }

    /**
     * Clears both error sources, the screen message in authState and generalAuthError.
     */
    fun clearAuthError() {
        _authState.value = _authState.value.copy(authErrorMsg = null)
        if (_generalAuthError.value != null) { // Limpiar también el error general si existe
            _generalAuthError.value = null
        }
    }

    /**
     * Passing null clears the choice, so the next registerUser uploads no identity card.
     */
    fun setIdentityCardUriForRegistration(uri: Uri?) {
        _identityCardUriForRegistration.value = uri
        if (uri != null) {
            Log.d(TAG, "setIdentityCardUriForRegistration: URI establecida a $uri")
        } else {
            Log.d(TAG, "setIdentityCardUriForRegistration: URI limpiada (establecida a null)")
        }
    }

    /**
     * Only the message changes; isLoadingAuth keeps its value, so calling this during a request
     * leaves the loading flag up.
     */
    fun setCustomAuthError(message: String) {
        _authState.value = _authState.value.copy(authErrorMsg = message)
        Log.w(TAG, "Error de autenticación personalizado establecido: $message")
    }

    /**
     * Reads statusDetail from the user's document and maps it through DriverStatus.fromString;
     * with no signed-in user it sets OFFLINE without a read. A missing document also gives
     * OFFLINE, while a failed read gives UNKNOWN plus an error text, and updateDriverOnlineStatus
     * accepts UNKNOWN as a starting point for any known target.
     */
    fun loadDriverInitialStatus() {
        val userId = firebaseAuth.currentUser?.uid
        if (userId == null) {
            Log.w(TAG, "loadDriverInitialStatus: No hay usuario logueado.")
            _driverStatus.value = DriverStatus.OFFLINE
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            _driverStatusUpdateError.value = null
            try {
                Log.d(TAG, "loadDriverInitialStatus: Cargando estado para UID: $userId")
                val userDocument = firestore.collection("users").document(userId).get().await()
                if (userDocument.exists()) {
                    val statusFromDb = userDocument.getString("statusDetail")
                    // A missing or null field is passed on as the text OFFLINE, so it takes the
                    // same conversion as a stored value.
                    _driverStatus.value = DriverStatus.fromString(statusFromDb ?: "OFFLINE")
                    Log.d(TAG, "loadDriverInitialStatus: Campo 'statusDetail' cargado: '$statusFromDb', status enum: ${_driverStatus.value} para UID: $userId")
                } else {
                    _driverStatus.value = DriverStatus.OFFLINE
                    Log.w(TAG, "loadDriverInitialStatus: Documento no encontrado para UID: $userId. Asumiendo offline.")
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadDriverInitialStatus: Error al cargar estado del conductor para UID: $userId", e)
                _driverStatus.value = DriverStatus.UNKNOWN // Estado de error si falla la carga
                _driverStatusUpdateError.value = "Error al cargar tu estado actual: ${e.message}"
            } finally {
                // finally clears the flag on success, on a missing document and on failure alike.
                _isLoading.value = false
            }
        }
    }

    /**
     * Shows LOADING at once, writes statusDetail, isOnline and lastSeen to the user's document,
     * then applies the new status or restores the old one. Example: from OFFLINE, a request for
     * ONLINE sets LOADING, writes ONLINE.toStringForFirestore() and its isOnline flag, and on
     * success sets ONLINE and starts the reporter service when that flag is true; on failure it
     * returns to OFFLINE with an error text.
     */
    open fun updateDriverOnlineStatus(newDriverStatus: DriverStatus) {
        val currentVmDriverStatus = _driverStatus.value
        Log.d(TAG, "updateDriverOnlineStatus: Solicitado cambiar a $newDriverStatus. Estado actual en VM: $currentVmDriverStatus")

        // UNKNOWN may not be requested: from a known status this posts an error, from UNKNOWN it
        // is a silent no-op; either way nothing is written.
        if (newDriverStatus == DriverStatus.UNKNOWN) {
            if (currentVmDriverStatus != DriverStatus.UNKNOWN) {
                Log.w(TAG, "updateDriverOnlineStatus: Intento de actualizar a UNKNOWN ($newDriverStatus) desde un estado conocido ($currentVmDriverStatus). Ignorando.")
                _driverStatusUpdateError.value = "No se puede establecer un estado desconocido activamente."
            } else {
                Log.i(TAG, "updateDriverOnlineStatus: El estado solicitado ($newDriverStatus) ya es el actual. No se requiere acción.")
            }
            return
        }

        // Asking for the current status returns early, unless a write is in flight, in which case
        // the request goes on and writes again.
        if (newDriverStatus == currentVmDriverStatus && !_isUpdatingDriverStatus.value) { // Evitar si ya se está actualizando
            Log.i(TAG, "updateDriverOnlineStatus: El estado solicitado ($newDriverStatus) ya es el actual. No se requiere acción.")
            return
        }

        // Checked after the no-op cases, so an unchanged request from a signed-out user produces
        // no error.
        val userId = firebaseAuth.currentUser?.uid
        if (userId == null) {
            _driverStatusUpdateError.value = "No estás autenticado para cambiar tu estado."
            Log.e(TAG, "updateDriverOnlineStatus: Error - UID nulo. No se puede actualizar el estado.")
            return
        }
        // These are set before launch so the UI sees LOADING and the cleared error at once, before
        // Firestore answers.
        _isUpdatingDriverStatus.value = true
        _driverStatusUpdateError.value = null
        // Captured before LOADING overwrites the value; it serves both as the revert target and as
        // an accepted value in the success check below.
        val previousStatusForRevert = currentVmDriverStatus
        _driverStatus.value = DriverStatus.LOADING // Marcar como cargando

        val statusStringForFirestore = newDriverStatus.toStringForFirestore()
        val isOnlineBooleanForFirestore = newDriverStatus.toIsOnlineBoolean()

        // lastSeen uses a server timestamp, so the stored time comes from Firestore rather than
        // the device clock.
        val updates = hashMapOf<String, Any>(
            "statusDetail" to statusStringForFirestore,
            "isOnline" to isOnlineBooleanForFirestore,
            "lastSeen" to FieldValue.serverTimestamp()
        )
        Log.d(TAG, "updateDriverOnlineStatus: Preparando para actualizar Firestore. UID: $userId, Data: $updates. VM Status Previo: $previousStatusForRevert, VM Status Actual: ${_driverStatus.value}")

        viewModelScope.launch {
            try {
                firestore.collection("users").document(userId).update(updates).await()
                // The update can finish after another path has changed the status. Logout and the
                // auth listener both set OFFLINE without waiting for this coroutine. The new
                // status is applied only while the value is still LOADING or back at the status
                // captured before the call, and the same user is still signed in, so such a reset
                // is not overwritten.
                if ((_driverStatus.value == DriverStatus.LOADING || _driverStatus.value == previousStatusForRevert) && firebaseAuth.currentUser?.uid == userId) { // Verifica si no hubo cambios externos
                     _driverStatus.value = newDriverStatus // Actualiza al nuevo estado si fue exitoso
                     if (isOnlineBooleanForFirestore) startLocationReportingService() // the service stops itself when the driver goes offline
                     Log.i(TAG, "updateDriverOnlineStatus: Firestore actualizado y VM también. UID: $userId. Nuevo estado enum en VM: '${_driverStatus.value}'")
                } else {
                     Log.w(TAG, "updateDriverOnlineStatus: Firestore actualizado para UID: $userId, pero el estado en VM ya no era LOADING ni $previousStatusForRevert (actual: ${_driverStatus.value}). No se sobrescribió con $newDriverStatus.")
                }
            } catch (e: Exception) {
                Log.e(TAG, "updateDriverOnlineStatus: Error al actualizar estado en Firestore para UID: $userId. Revirtiendo VM si es posible.", e)
                _driverStatusUpdateError.value = "Error al actualizar tu estado: ${e.localizedMessage ?: "Desconocido"}"
                // Reverting only from LOADING keeps a status that logout or the auth listener set
                // while the write was pending.
                if (_driverStatus.value == DriverStatus.LOADING) { // Solo revertir si aún está en LOADING
                    _driverStatus.value = previousStatusForRevert
                    Log.w(TAG, "updateDriverOnlineStatus: VM revertido a $previousStatusForRevert debido a error de Firestore.")
                } else {
                     Log.w(TAG, "updateDriverOnlineStatus: Error de Firestore, pero el estado en VM ya no era LOADING (actual: ${_driverStatus.value}). No se revirtió a $previousStatusForRevert.")
                }
            } finally {
                // Logout may already have reset the flag; the check then only skips the log line.
                if (_isUpdatingDriverStatus.value) { // Solo resetear si se estaba actualizando
                    _isUpdatingDriverStatus.value = false
                    Log.d(TAG, "updateDriverOnlineStatus: Proceso de actualización finalizado. _isUpdatingDriverStatus = false. UID: $userId")
                }
            }
        }
    }
    /**
     * Clears only the status error; loadDriverInitialStatus and updateDriverOnlineStatus set it
     * again on their next failure.
     */
    fun clearDriverStatusUpdateError() {
        _driverStatusUpdateError.value = null
    }

    /**
     * Validates input, creates the Firebase Auth account, optionally uploads the identity card,
     * then writes the profile document; each outcome reports once through onSuccess or onError and
     * resets isLoadingAuth. Creating the account also signs the user in, so the auth listener
     * starts a profile read while this coroutine is still writing the document.
     */
    fun registerUser(
        email: String,
        password: String,
        userRole: String, // ej. "PUBLIC_DRIVER"
        additionalProfileData: Map<String, Any?>, // Datos adicionales, incluyendo potencialmente driverType
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Blank input is reported through onError only; authState is left untouched.
        if (email.isBlank() || password.isBlank()) {
            onError("Correo y contraseña no pueden estar vacíos.")
            return
        }
        _authState.value = _authState.value.copy(isLoadingAuth = true, authErrorMsg = null)
        viewModelScope.launch {
            try {
                val authResult = firebaseAuth.createUserWithEmailAndPassword(email, password).await()
                val firebaseUser = authResult.user
                val uid = firebaseUser?.uid
                // A null uid ends the attempt after the Auth account exists, with no profile
                // document written.
                if (uid == null) {
                    Log.e(TAG, "registerUser: UID nulo después de crear el usuario en Auth.")
                    onError("Error al obtener el ID de usuario.")
                    _authState.value = _authState.value.copy(isLoadingAuth = false)
                    return@launch
                }
                Log.d(TAG, "Usuario creado en Firebase Auth con UID: $uid")

                // Generar palabras clave para búsqueda
                val searchKeywords = mutableSetOf<String>() // Usar Set para evitar duplicados
                // Keywords are the trimmed, lowercased email and the lowercased text before its
                // first '@'; mixed-case input with surrounding spaces is normalised first, and
                // input with no '@' yields the same string twice, which the set keeps once.
                searchKeywords.add(email.trim().lowercase())
                searchKeywords.add(email.trim().lowercase().split("@").first())
                if (_identityCardUriForRegistration.value != null) {
                    // Podrías añadir una palabra clave si el usuario subió foto de cédula, si es relevante para búsquedas
                }

                val dataToSave = mutableMapOf<String, Any?>()
                dataToSave.putAll(additionalProfileData) // Añade los datos del perfil (driverType, etc.)

                // Asegura que los campos core y searchKeywords se guarden, sobrescribiendo si vienen en additionalProfileData (aunque no deberían)
                dataToSave["email"] = email.trim().lowercase()
                // userId and uid both hold the Auth uid, which is also the document id.
                dataToSave["userId"] = uid // Guardar UID como campo también es útil
                dataToSave["uid"] = uid
                dataToSave["role"] = userRole // Rol principal
                dataToSave["createdAt"] = FieldValue.serverTimestamp()
                dataToSave["updatedAt"] = FieldValue.serverTimestamp() // También al crear
                dataToSave["termsAccepted"] = true // Asumiendo que se aceptó al registrar
                dataToSave["profileImageUrl"] = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.firebasestorage.app/o/public_assets%2Fdefault_profile_icon.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                dataToSave["profileComplete"] = false // El perfil se completa más adelante
                // isOnline false and statusDetail OFFLINE are the same two fields that
                // loadDriverInitialStatus reads and updateDriverOnlineStatus writes.
                dataToSave["isOnline"] = false // El conductor empieza como inactivo
                dataToSave["statusDetail"] = DriverStatus.OFFLINE.toStringForFirestore()
                dataToSave["searchKeywords"] = searchKeywords.toList() // Guardar como lista
                // La foto de cédula, si el formulario dio una, se guarda en Storage y su URL en el perfil.
                _identityCardUriForRegistration.value?.let { cardUri ->
                    val cardRef = storage.reference.child("identity_cards/$uid.jpg")
                    // Uploads to identity_cards/<uid>.jpg, awaits the upload, then asks the
                    // uploaded reference for its download URL and stores it as text; an upload or
                    // URL failure goes to the generic catch before the document is written.
                    dataToSave["identityCardUri"] = cardRef.putFile(cardUri).await().storage.downloadUrl.await().toString()
                }

                Log.d(TAG, "Intentando guardar DATOS DE REGISTRO INICIAL en Firestore para UID: $uid con datos: $dataToSave")
                // set replaces any document already stored under this uid rather than merging with
                // it.
                firestore.collection("users").document(uid).set(dataToSave).await()
                Log.i(TAG, "Usuario registrado y DATOS DE REGISTRO INICIAL guardados en Firestore, incluyendo searchKeywords: $searchKeywords")

                // Cleared only after the document is saved, so a failed attempt keeps the chosen
                // photo.
                _identityCardUriForRegistration.value = null
                _authState.value = _authState.value.copy(isLoadingAuth = false, authErrorMsg = null)
                onSuccess()

            } catch (e: FirebaseAuthWeakPasswordException) {
                Log.w(TAG, "registerUser: Contraseña débil", e)
                onError("La contraseña es demasiado débil. Debe tener al menos 6 caracteres.")
                _authState.value = _authState.value.copy(isLoadingAuth = false)
            } catch (e: FirebaseAuthInvalidCredentialsException) {
                Log.w(TAG, "registerUser: Correo con formato inválido", e)
                onError("El formato del correo electrónico no es válido.")
                _authState.value = _authState.value.copy(isLoadingAuth = false)
            } catch (e: FirebaseAuthUserCollisionException) {
                Log.w(TAG, "registerUser: Usuario ya existe", e)
                onError("Este correo electrónico ya está registrado.")
                _authState.value = _authState.value.copy(isLoadingAuth = false)
            } catch (e: Exception) {
                Log.e(TAG, "registerUser: Error desconocido durante el registro o guardado en Firestore", e)
                onError("Error de registro: ${e.localizedMessage ?: "Desconocido"}")
                _authState.value = _authState.value.copy(isLoadingAuth = false)
            }
        }
    }

    /**
     * Signs in, records the user, starts the profile and status loads, then reads the user's
     * document a third time to decide whether to start the reporter service.
     * onSuccessLoginCallback runs only after that read; if the read throws, the generic catch
     * posts an error and the callback is not called although the user stays signed in.
     */
    fun loginUser(email: String, password: String, onSuccessLoginCallback: () -> Unit) {
        // Blank input only sets the message; the callback is not called.
        if (email.isBlank() || password.isBlank()) {
            _authState.value = _authState.value.copy(authErrorMsg = "Correo y contraseña no pueden estar vacíos.")
            return
        }
        _authState.value = _authState.value.copy(isLoadingAuth = true, authErrorMsg = null)
        viewModelScope.launch {
            try {
                Log.d(TAG, "Intentando iniciar sesión con usuario: $email")
                val authResult = firebaseAuth.signInWithEmailAndPassword(email, password).await()
                val firebaseUser = authResult.user // FirebaseUser obtenido del resultado de la autenticación

                if (firebaseUser == null) {
                    // Esto no debería ocurrir si signInWithEmailAndPassword es exitoso y no lanza excepción,
                    // pero es una comprobación de seguridad.
                    Log.e(TAG, "Login exitoso en Auth para $email, pero FirebaseUser es null. No se puede proceder.")
                    _authState.value = _authState.value.copy(isLoadingAuth = false, authErrorMsg = "Error inesperado al obtener datos de usuario.")
                    // No llamar a onSuccessLoginCallback() aquí porque algo salió muy mal.
                    return@launch
                }

                // A partir de aquí, sabemos que firebaseUser NO es null.
                Log.i(TAG, "Usuario ${firebaseUser.uid} inició sesión exitosamente en Auth.")
                // isLoadingAuth drops here, before the Firestore reads below, so the UI stops
                // loading while the callback is still pending.
                _authState.value = _authState.value.copy(currentUser = firebaseUser, isLoadingAuth = false) // Actualiza el estado de autenticación

                // Lógica de perfil y servicio LiveLocationReporter
                fetchCurrentUserProfile() // Carga el rol, etc.
                // fetchCurrentUserProfile and loadDriverInitialStatus each launch their own
                // coroutine, so their reads run alongside the read below instead of before it.
                loadDriverInitialStatus() // Carga el último estado del conductor

                val userDocument = firestore.collection("users").document(firebaseUser.uid).get().await()
                if (userDocument.exists()) {
                    val userRole = userDocument.getString("role")
                    val driverType = userDocument.getString("driverType")
                    Log.d(TAG, "Login: UID ${firebaseUser.uid} - Rol de Firestore: '$userRole', Tipo de Driver: '$driverType'")

                    // Both fields must match exactly; a PUBLIC_DRIVER whose driverType is missing
                    // or different gets no service.
                    if (userRole == "PUBLIC_DRIVER" && driverType == "PUBLIC") {
                        Log.i(TAG, "Usuario ${firebaseUser.uid} es CONDUCTOR PÚBLICO. Verificando permisos e iniciando servicio.")

                        // Only the fine-location grant is checked and nothing here asks for it, so
                        // without the grant the service stays off.
                        val permissionCheckResult = ContextCompat.checkSelfPermission(
                            application,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )

                        if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "Permiso de ubicación concedido para ${firebaseUser.uid}. Iniciando LiveLocationReporterService.")
                            startLocationReportingService()
                        } else {
                            Log.e(TAG, "Permiso de ubicación NO CONCEDIDO para conductor público ${firebaseUser.uid}. " +
                                    "El servicio de reporte NO se iniciará. Esto es un problema que el conductor deberá resolver en los ajustes de la app.")
                            // Por ahora, solo logueamos.
                        }
                    } else {
                        Log.i(TAG, "Usuario ${firebaseUser.uid} logueado no es un CONDUCTOR PÚBLICO apto para el servicio de reporte (rol: '$userRole', tipo: '$driverType'). No se inicia el servicio.")
                    }
                } else {
                    Log.w(TAG, "Documento de usuario no encontrado en Firestore para ${firebaseUser.uid} después del login. No se puede determinar el rol/tipo para el servicio de reporte.")
                }
                // Reached for every sign-in that does not throw, whether or not the document
                // existed or the service started.
                onSuccessLoginCallback()

            } catch (e: FirebaseAuthInvalidUserException) {
                Log.w(TAG, "loginUser: Usuario no encontrado para $email", e)
                _authState.value = _authState.value.copy(isLoadingAuth = false, authErrorMsg = "Usuario no encontrado o contraseña incorrecta.")
            } catch (e: FirebaseAuthInvalidCredentialsException) {
                Log.w(TAG, "loginUser: Credenciales inválidas para $email", e)
                _authState.value = _authState.value.copy(isLoadingAuth = false, authErrorMsg = "Contraseña incorrecta o usuario no encontrado.")
            } catch (e: Exception) {
                Log.e(TAG, "loginUser: Error desconocido durante el inicio de sesión para $email", e)
                _authState.value = _authState.value.copy(isLoadingAuth = false, authErrorMsg = "Error de inicio de sesión: ${e.localizedMessage ?: "Desconocido"}")
            }
        }
    }

    fun fetchAvailableMasterRouteCodes() {
        // Sin implementación.
    }

    fun validateMasterRouteCode(codeToValidateInput: String) {
        // Sin implementación.
    }

    fun clearRouteCodeValidationError() {
        _routeCodeValidationError.value = null
    }

    /**
     * Stops the reporter service first, then, for an ONLINE or LOADING driver, writes OFFLINE to
     * Firestore before signing out; in that case sign-out and the callback run later inside the
     * coroutine, otherwise they run before this returns.
     */
    fun logout(onSuccessLogoutCallback: () -> Unit) {
        // Used only for the log line; the fallback text never reaches Firestore.
        val userId = firebaseAuth.currentUser?.uid ?: "No hay usuario actual"
        Log.d(TAG, "Cerrando sesión para el usuario: $userId")

        stopLocationReportingService() // Detiene el servicio si está corriendo para este usuario

        // Actualiza el estado del driver a offline en Firestore si es un driver y está online/loading
        // Esto es importante para que otros sepan que ya no está disponible.
        val currentAuthUserId = firebaseAuth.currentUser?.uid // Obtener UID antes del signOut
        // Other statuses, including OFFLINE and UNKNOWN, skip the Firestore write.
        if (currentAuthUserId != null && (_driverStatus.value == DriverStatus.ONLINE || _driverStatus.value == DriverStatus.LOADING)) {
            Log.d(TAG, "Logout: El usuario $currentAuthUserId es un driver y estaba online/cargando. Actualizando estado en Firestore.")
            viewModelScope.launch { // Lanzar en scope para poder usar await()
                try {
                    firestore.collection("users").document(currentAuthUserId)
                        .update(
                            mapOf(
                                "statusDetail" to DriverStatus.OFFLINE.toStringForFirestore(),
                                "isOnline" to false, // Actualizar campo booleano también
                                "lastSeen" to FieldValue.serverTimestamp()
                            )
                        ).await()
                    Log.i(TAG, "Logout: Estado del driver $currentAuthUserId actualizado a offline en Firestore.")
                } catch (e: Exception) {
                    Log.e(TAG, "Logout: Error al actualizar estado del driver $currentAuthUserId a offline en Firestore.", e)
                    // Continuar con el signout de todos modos
                }
                // Sign-out runs whether the offline write succeeded or failed.
                performFirebaseSignOutAndClearStates(onSuccessLogoutCallback)
            }
        } else {
            if (currentAuthUserId == null) {
                 Log.d(TAG, "Logout: No hay usuario actualmente logueado en Auth para actualizar Firestore, procediendo a limpiar estados.")
            } else {
                 Log.d(TAG, "Logout: El usuario $currentAuthUserId no estaba ONLINE/LOADING (estado actual: ${_driverStatus.value}), procediendo a limpiar estados sin actualizar Firestore.")
            }
            performFirebaseSignOutAndClearStates(onSuccessLogoutCallback)
        }
    }

     /**
      * Needs a signed-in user, whose uid goes to the service as an extra. From API 26 the start
      * goes through startForegroundService, under which Android requires the service to call
      * startForeground soon after starting. Start failures are logged and not rethrown, so callers
      * continue.
      */
     private fun startLocationReportingService() {

        val userId = firebaseAuth.currentUser?.uid
        if (userId == null) {
            Log.e(TAG, "No se puede iniciar el servicio de reporte: Usuario no autenticado.")
            return
        }

        val serviceIntent = Intent(application, LiveLocationReporterService::class.java).apply {
            putExtra("el.colector.features.driver_tools_feature.service.EXTRA_DRIVER_ID", userId)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                application.startForegroundService(serviceIntent)
            } else {
                application.startService(serviceIntent)
            }
            Log.i(TAG, "Solicitud para iniciar LiveLocationReporterService enviada para driver $userId.")
        } catch (e: Exception) {
            Log.e(TAG, "Error al intentar iniciar LiveLocationReporterService para $userId", e)
        }
    }

    /**
     * stopService has no effect when the service is not running, so logout can call this
     * unconditionally.
     */
    private fun stopLocationReportingService() {
        val serviceIntent = Intent(application, LiveLocationReporterService::class.java)
        application.stopService(serviceIntent)
        Log.i(TAG, "LiveLocationReporterService ha sido solicitado para detenerse.")
    }

    /**
     * Reads FirebaseAuth directly rather than authState.
     */
    fun getCurrentUserId(): String? {
        return firebaseAuth.currentUser?.uid
    }

    /**
     * Signs out first, then resets every session flow here instead of relying on the listener,
     * whose later callback repeats the OFFLINE reset and profile clearing. authState is replaced
     * with a fresh default, dropping currentUser, the loading flag and any message, before
     * onSuccess runs.
     */
    private fun performFirebaseSignOutAndClearStates(onSuccess: () -> Unit) {
        firebaseAuth.signOut()
        // El AuthStateListener se encargará de limpiar _currentUserEmail, _currentUserRole, y _driverStatus.

        // Limpiar otros estados específicos de la sesión del ViewModel
        _identityCardUriForRegistration.value = null
        _availableMasterRouteCodes.value = emptyList()
        clearRouteCodeValidationError()
        _isLoading.value = false // Resetea el estado de carga general del ViewModel
        _isProcessingRouteCode.value = false
        // Set directly so the value is already OFFLINE when onSuccess runs, regardless of when the
        // listener is called.
        _driverStatus.value = DriverStatus.OFFLINE // Asegurar estado offline local
        _isUpdatingDriverStatus.value = false
        _driverStatusUpdateError.value = null
        // Vuelve a la inicialización del init para el AuthState
         _authState.value = AuthScreenState() // Resetea AuthScreenState


        onSuccess() // Ejecutar el callback de éxito
        Log.i(TAG, "Sesión cerrada y estados de ViewModel limpiados.")
    }

    /**
     * Reports both outcomes through authErrorMsg: success shows a check-your-inbox text, and
     * failures map to three fixed texts; isLoadingAuth is reset in each case.
     */
    fun sendPasswordResetEmail(email: String) {
        if (email.isBlank()) {
            _authState.value = _authState.value.copy(authErrorMsg = "Por favor, introduce tu correo electrónico.")
            return
        }
        Log.d(TAG, "Solicitando envío de correo de recuperación para: $email")
        _authState.value = _authState.value.copy(isLoadingAuth = true, authErrorMsg = null)

        viewModelScope.launch {
            try {
                firebaseAuth.sendPasswordResetEmail(email).await()
                Log.i(TAG, "Correo de recuperación enviado exitosamente a: $email")
                // Informar al usuario que revise su correo
                // Se reutiliza el campo de error para mostrar un mensaje de éxito
                _authState.value = _authState.value.copy(
                    isLoadingAuth = false,
                    authErrorMsg = "¡Éxito! Revisa tu bandeja de entrada (y spam) para restablecer tu contraseña."
                )
            } catch (e: Exception) {
                // The text is picked by exception type, invalid user first, then invalid
                // credentials, with every other exception falling to else.
                val errorMessage = when (e) {
                    is FirebaseAuthInvalidUserException -> {
                        Log.w(TAG, "Error de recuperación: Usuario no encontrado para $email", e)
                        "No se encontró ninguna cuenta registrada con ese correo electrónico."
                    }
                    is FirebaseAuthInvalidCredentialsException -> { // A veces se usa para formato inválido
                        Log.w(TAG, "Error de recuperación: Formato de correo inválido $email", e)
                        "El formato del correo electrónico no es válido."
                    }
                    else -> {
                        Log.e(TAG, "Error inesperado al enviar correo de recuperación para $email", e)
                        "Ocurrió un error inesperado. Inténtalo de nuevo."
                    }
                }
                _authState.value = _authState.value.copy(isLoadingAuth = false, authErrorMsg = errorMessage)
            }
        }
    }
}
