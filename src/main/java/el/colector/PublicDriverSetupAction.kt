/*
 * Validates the public-driver setup form, whose values live in Compose MutableState holders, and
 * then looks up the entered route code in Firestore. The class is used as a plain function:
 * invoking it runs the checks in order and stops at the first failure by writing errorMessage. If
 * all checks pass, the query result goes to RouteCodeResultHandler along with the same state
 * holders. A failed query instead logs the error, shows it, and clears isLoading.
 */
package el.colector

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore

// Lógica de validación y configuración de ruta para conductor público
internal class PublicDriverSetupAction(
    private val userId: String?,
    private val firestore: FirebaseFirestore,
    private val errorMessage: MutableState<String?>,
    private val firstName: MutableState<String>,
    private val lastName: MutableState<String>,
    private val phoneNumber: MutableState<String>,
    private val city: MutableState<String>,
    private val routeCodeInput: MutableState<String>,
    private val termsAccepted: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val routeNameToStore: MutableState<String?>,
    private val context: Context,
    private val onSetupComplete: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (userId == null) {
            errorMessage.value = "Error: Usuario no autenticado."
            return
        }
        // isBlank treats empty or whitespace-only text as missing, so a city of "  " is rejected.
        if (firstName.value.isBlank() || lastName.value.isBlank() || phoneNumber.value.isBlank() || city.value.isBlank() || routeCodeInput.value.isBlank()) {
            errorMessage.value = "Todos los campos personales y el código de ruta son obligatorios."
            return
        }
        if (!termsAccepted.value) {
            errorMessage.value = "Debes aceptar los términos y condiciones."
            return
        }
        // The spinner is raised before the asynchronous query. The failure listener lowers it,
        // while the success path passes isLoading to the handler.
        isLoading.value = true
        errorMessage.value = null
        // The query fetches at most one route document whose codigoRuta equals the raw input
        // exactly, so it is not trimmed and is case-sensitive.
        firestore.collection("publicTransportRoutes")
            .whereEqualTo("codigoRuta", routeCodeInput.value)
            .limit(1)
            .get()
            .addOnSuccessListener(RouteCodeResultHandler(
                userId = userId,
                firestore = firestore,
                routeCodeInput = routeCodeInput,
                errorMessage = errorMessage,
                isLoading = isLoading,
                routeNameToStore = routeNameToStore,
                firstName = firstName,
                lastName = lastName,
                phoneNumber = phoneNumber,
                city = city,
                context = context,
                onSetupComplete = onSetupComplete
            ))
            .addOnFailureListener { e: Exception ->
                Log.e("PDMSetupScreen", "Error al validar código de ruta", e)
                errorMessage.value = "Error al validar ruta: ${e.message}"
                isLoading.value = false
            }
    }
}
