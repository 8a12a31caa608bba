/*
 * Keeps a driver's online flag in step with the isOnline field of their users document, and
 * enforces a daily cutoff at LIMIT_HOUR:LIMIT_MINUTE. A snapshot listener set up in init copies
 * the field into isOnline. After each snapshot it forces the driver offline if the cutoff has
 * passed. goOnline and goOffline only write to Firestore, and the new value comes back through
 * that listener. Results and errors go to uiMessage until clearUiMessage resets it.
 */
package el.colector

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Calendar

class DriverViewModel(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore
) : ViewModel() {

    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val _uiMessage = MutableStateFlow<String?>(null) // Para mostrar mensajes/errores
    val uiMessage: StateFlow<String?> = _uiMessage.asStateFlow()

    /**
     * Read once at construction. Without a user at that moment no listener is set, and every
     * action reports an unauthenticated error.
     */
    private val userId: String? = auth.currentUser?.uid

    // Kept so the listener is removed when the view model is cleared.
    private var userDocListener: ListenerRegistration? = null

    companion object {
        private const val TAG = "DriverViewModel"
        const val LIMIT_HOUR = 22 // 10 PM
        const val LIMIT_MINUTE = 30
    }

    init {
        // Escuchar el estado 'isOnline' desde Firestore
        userId?.let { uid ->
            val userDocRef = firestore.collection("users").document(uid)
            userDocListener = userDocRef.addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed on user document.", e)
                    _uiMessage.value = "Error al obtener estado online."
                    return@addSnapshotListener
                }
                if (snapshot != null && snapshot.exists()) {
                    // A missing field counts as offline.
                    _isOnline.value = snapshot.getBoolean("isOnline") ?: false
                    // Si está online y pasó la hora límite, se fuerza a offline.
                    checkOnlineStatusAndGoOfflineIfNeeded()
                } else {
                    Log.d(TAG, "Current data: null for user $uid")
                    _isOnline.value = false
                }
            }
        } ?: Log.e(TAG, "User ID is null in DriverViewModel init.")
    }

    override fun onCleared() {
        userDocListener?.remove()
        super.onCleared()
    }

    /**
     * Uses the device clock and time zone. Example: 22:29 is before the limit, 22:30 and 23:05 are
     * after, and 00:10 is before again because the hour resets to 0.
     */
    private fun isAfterTimeLimit(): Boolean {
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        return (currentHour > LIMIT_HOUR) || (currentHour == LIMIT_HOUR && currentMinute >= LIMIT_MINUTE)
    }

    fun goOnline() {
        if (userId == null) {
            _uiMessage.value = "Error: Usuario no autenticado."
            return
        }
        if (isAfterTimeLimit()) {
            // Example: with the constants as they stand the message ends in "22:30."; %02d pads
            // the minute, so a value of 5 would show as 05.
            _uiMessage.value = "No puedes iniciar turno después de las $LIMIT_HOUR:${"%02d".format(LIMIT_MINUTE)}."
            // Forzar estado a offline si ya estaba online y luego cambió la hora.
            if (_isOnline.value) { // Evita escribir si ya está offline.
                // Whether an offline write is needed is decided from the flag of the last
                // snapshot.
                goOffline()
            }
            return
        }

        viewModelScope.launch {
            try {
                // update fails when the document does not exist, and that lands in the catch.
                // _isOnline is not set here; the listener reflects the write.
                firestore.collection("users").document(userId)
                    .update(mapOf(
                        "isOnline" to true,
                        "lastSeen" to Calendar.getInstance().time // Actualizar última conexión
                    ))
                    .await() // Espera a que la operación se complete
                _uiMessage.value = "Ahora estás online."
                Log.d(TAG, "Driver $userId is now ONLINE.")
            } catch (e: Exception) {
                Log.e(TAG, "Error going online", e)
                _uiMessage.value = "Error al intentar ponerse online: ${e.message}"
            }
        }
    }

    fun goOffline() {
        if (userId == null) {
            _uiMessage.value = "Error: Usuario no autenticado."
            return
        }
        viewModelScope.launch {
            try {
                // Only isOnline changes, so lastSeen keeps the time of going online.
                firestore.collection("users").document(userId)
                    .update("isOnline", false)
                    .await()
                _uiMessage.value = "Ahora estás offline."
                Log.d(TAG, "Driver $userId is now OFFLINE.")
            } catch (e: Exception) {
                Log.e(TAG, "Error going offline", e)
                _uiMessage.value = "Error al intentar ponerse offline: ${e.message}"
            }
        }
    }

    // Llamado por el listener de Firestore; fuerza offline si está online pasada la hora límite
    fun checkOnlineStatusAndGoOfflineIfNeeded() {
        if (userId == null) return
        // The offline write comes back as a snapshot with isOnline false, so this check does not
        // call goOffline a second time.
        if (_isOnline.value && isAfterTimeLimit()) {
            Log.d(TAG, "Time limit passed. Forcing driver $userId to go offline.")
            goOffline() // Esto actualizará Firestore y luego el listener lo reflejará.
        }
    }

    fun clearUiMessage() {
        _uiMessage.value = null
    }
}
