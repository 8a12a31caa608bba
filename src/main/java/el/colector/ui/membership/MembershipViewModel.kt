/*
 * Redeems a membership code for the signed-in user and opens a WhatsApp chat for requesting one,
 * reporting progress, errors and success through one state flow. activateMembership checks the
 * user and the code length first, then launches a coroutine that runs a Firestore transaction. The
 * transaction reads the code document, rejects missing or used codes, and writes the user's expiry
 * and the code's used mark in a single commit. error and successMessage stay set until
 * clearMessages runs or a new activation starts.
 */
package el.colector.ui.membership

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private const val TAG = "MembershipViewModel"

@HiltViewModel
class MembershipViewModel @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth,
    @ApplicationContext private val context: Context // Inyecta el contexto para lanzar el Intent
) : ViewModel() {

    /**
     * Only this class writes the state; uiState exposes it read-only to observers.
     */
    private val _uiState = MutableStateFlow(MembershipUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Only the length is checked before any network work, so any 16 characters pass here. A
     * failure at this point sets error without touching isLoading, and no coroutine is launched.
     */
    fun activateMembership(code: String) {
        val userId = auth.currentUser?.uid
        if (userId.isNullOrBlank()) {
            _uiState.update { it.copy(error = "Error de autenticación. Por favor, reinicia la sesión.") }
            return
        }
        if (code.length != 16) {
            _uiState.update { it.copy(error = "El código debe tener 16 dígitos.") }
            return
        }

        viewModelScope.launch {
            // Clears earlier messages so an old error does not remain next to the new result.
            _uiState.update { it.copy(isLoading = true, error = null, successMessage = null) }
            try {
                val codeRef = firestore.collection("membership_codes").document(code)
                val userRef = firestore.collection("users").document(userId)

                // Firestore may rerun this block if the documents change during the attempt, so
                // all reads come before the writes. An exception thrown here aborts the whole
                // commit and reappears from await, where its message becomes the error text.
                val transaction = firestore.runTransaction { transaction ->
                    val codeSnapshot = transaction.get(codeRef)
                    if (!codeSnapshot.exists()) throw Exception("El código ingresado no es válido.")
                    // A code document without an isUsed field counts as unused.
                    val isUsed = codeSnapshot.getBoolean("isUsed") ?: false
                    if (isUsed) throw Exception("Este código ya ha sido utilizado.")

                    // The expiry is 30 days from the device clock, not from any existing expiry:
                    // activating while 10 days remain still sets now plus 30.
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.DAY_OF_YEAR, 30)
                    val newExpirationDate = calendar.time

                    // update requires the user document to exist; if it does not, the commit fails
                    // and the catch reports it.
                    transaction.update(userRef, mapOf(
                        "membershipExpiresAt" to Timestamp(newExpirationDate),
                        "lastUsedMembershipCode" to code
                    ))
                    transaction.update(codeRef, mapOf(
                        "isUsed" to true,
                        "usedByUid" to userId,
                        "usedAt" to FieldValue.serverTimestamp()
                    ))
                    null
                }
                // Suspends until the commit succeeds or throws.
                transaction.await()
                Log.i(TAG, "Membresía activada exitosamente para el usuario: $userId")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        successMessage = "¡Membresía activada con éxito!",
                        membershipActive = true
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error activando la membresía: ${e.message}", e)
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "Ocurrió un error inesperado.") }
            }
        }
    }

    fun openWhatsApp() {
        val phoneNumber = "+15550100100"
        val message = "Hola, estoy interesado en un código de membresía para El Colector."

        try {
            // Se crea el Intent (la intención) de abrir un enlace
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Le pasamos la URL directa de la API de WhatsApp
                data = Uri.parse("https://api.whatsapp.com/send?phone=$phoneNumber&text=${Uri.encode(message)}")
                // Es importante añadir esta bandera cuando inicias un Intent desde fuera de una Activity
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // Le decimos al sistema que inicie esta actividad
            context.startActivity(intent)

        } catch (e: Exception) {
            // Si algo falla (por ejemplo, si la app de WhatsApp no está instalada), mostramos un error.
            Log.e(TAG, "No se pudo abrir WhatsApp.", e)
            _uiState.update { it.copy(error = "No se pudo abrir WhatsApp. ¿Está instalado?") }
        }
    }

    fun clearMessages() {
        // Leaves isLoading and membershipActive unchanged.
        _uiState.update { it.copy(error = null, successMessage = null) }
    }
}
