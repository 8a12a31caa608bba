package el.colector

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import el.colector.ui.main.MainMapEvent
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class MainViewModel(
    application: Application,
    val firestore: FirebaseFirestore
) : AndroidViewModel(application) {

    fun validateAndRedeemCode(inputCode: String, userId: String) {
        val cleanCode = inputCode.trim() // Evita espacios accidentales
        if (cleanCode.isBlank()) {
            viewModelScope.launch { _uiEvent.send(UiEvent.ShowToast("Por favor escribe un código.")) }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isValidatingMembershipCode = true) }

            try {
                // La transacción impide que el mismo código se canjee dos veces
                firestore.runTransaction { transaction ->
                    val codeRef = firestore.collection("membership_codes").document(cleanCode)
                    val userRef = firestore.collection("users").document(userId)

                    val snapshot = transaction.get(codeRef)

                    if (!snapshot.exists()) {
                        throw FirebaseFirestoreException("El código no existe.", FirebaseFirestoreException.Code.ABORTED)
                    }
                    // Sin el campo "isUsed" el código se trata como ya usado
                    if (snapshot.getBoolean("isUsed") ?: true) {
                        throw FirebaseFirestoreException("Este código ya fue utilizado.", FirebaseFirestoreException.Code.ABORTED)
                    }

                    // Marcamos como usado
                    transaction.update(codeRef, "isUsed", true)
                    transaction.update(codeRef, "usedBy", userId)
                    transaction.update(codeRef, "usedAt", FieldValue.serverTimestamp())

                    val expirationTime = Calendar.getInstance().apply {
                        add(Calendar.DAY_OF_YEAR, 30)
                    }.time

                    // Activamos al usuario
                    transaction.update(userRef, "membershipActive", true)
                    transaction.update(userRef, "membershipExpiresAt", expirationTime)
                    transaction.update(userRef, "driverStatus", "offline")

                }.await()

                // Éxito
                withContext(Dispatchers.Main) {
                    handleRedeemSuccess()
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    handleRedeemFailure(e)
                }
            }
        }
    }

    private fun handleLoadDriverInitialStatus(event: MainMapEvent.LoadDriverInitialStatus) {
        viewModelScope.launch { loadDriverInitialStatus(event, this@MainViewModel) }
    }

}
