package el.colector

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

/**
 * Answer to PublicDriverSetupAction's route-code query for a driver associated to a route: an
 * unknown code is refused; a known one keeps the route's name and completes the setup, whose
 * caller saves the personal fields with the route. The user, database, personal fields and context
 * are those the action holds; saving them is left to onSetupComplete.
 */
internal class RouteCodeResultHandler(
    userId: String,
    firestore: FirebaseFirestore,
    private val routeCodeInput: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val routeNameToStore: MutableState<String?>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    phoneNumber: MutableState<String>,
    city: MutableState<String>,
    context: Context,
    private val onSetupComplete: () -> Unit
) : (QuerySnapshot) -> Unit {

    override fun invoke(routeQuerySnapshot: QuerySnapshot) {
        isLoading.value = false
        // An empty result means no route has this code; the error quotes the code as typed.
        if (routeQuerySnapshot.isEmpty) {
            errorMessage.value = "El código de ruta '${routeCodeInput.value}' no existe."
            return
        }
        routeNameToStore.value = routeQuerySnapshot.documents.first().getString("routeName") ?: routeCodeInput.value
        onSetupComplete()
    }
}
