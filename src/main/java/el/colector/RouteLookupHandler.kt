/*
 * Takes the result of a route-code query, makes the current user the master of the matching route,
 * then saves the user's master profile. An empty result or a route held by another user stops with
 * an error message and writes nothing. Otherwise the route's masterUserId is set, or skipped if it
 * already is this user. The user document is then merged with the values from the shared form
 * states. Every path clears isLoadingState, and only full success calls onSetupComplete. If the
 * profile write fails, a route assignment made in this same call is undone.
 */
package el.colector

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions

/**
 * Handler para la lógica de asignación de Master a la Ruta existente.
 */
class RouteLookupHandler(
    private val userId: String,
    private val firestore: FirebaseFirestore,
    private val routeCodeInputState: MutableState<String>,
    private val errorMessageState: MutableState<String>,
    private val isLoadingState: MutableState<Boolean>,
    private val routeNameToStoreState: MutableState<String>,
    private val firstNameState: MutableState<String>,
    private val lastNameState: MutableState<String>,
    private val phoneNumberState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val context: Context, // Requerido para Toast
    private val onSetupComplete: () -> Unit
) : (QuerySnapshot) -> Unit {

    override fun invoke(routeQuerySnapshot: QuerySnapshot) {
        // An empty snapshot means no route matched the entered code. The typed code is echoed in
        // the message.
        if (routeQuerySnapshot.isEmpty) {
            errorMessageState.value =
                "El código de ruta '${routeCodeInputState.value}' no existe."
            isLoadingState.value = false
            return
        }

        // Ruta existente: verificar si ya tiene un Master
        val routeDoc = routeQuerySnapshot.documents.first()
        // Only the first matching document is used. Any further matches are ignored.
        val currentRouteId = routeDoc.id
        val existingMasterIdInRoute: String? = routeDoc.getString("masterUserId")
        // Falls back to the typed code when the route has no name. For example, code "R12" with no
        // routeName stores "R12".
        routeNameToStoreState.value =
            routeDoc.getString("routeName") ?: routeCodeInputState.value

        // A null or blank master counts as a free route. A master equal to userId passes, so the
        // same user can run setup again.
        if (!existingMasterIdInRoute.isNullOrBlank() &&
            existingMasterIdInRoute != userId
        ) {
            errorMessageState.value =
                "Esta ruta ya tiene un Master diferente asignado."
            isLoadingState.value = false
            return
        }

        // When the user already is master, an already-completed task replaces the write. The
        // success listener below then still runs and saves the profile.
        val assignRouteTask: Task<Void> = if (existingMasterIdInRoute != userId) {
            firestore.collection("publicTransportRoutes").document(currentRouteId)
                .update("masterUserId", userId)
        } else {
            Tasks.forResult(null)
        }

        assignRouteTask
            .addOnSuccessListener {
                // The map is written with a merge, so user fields not listed here keep their
                // values. The server fills in profileUpdatedAt.
                val profileData = mapOf(
                    "firstName" to firstNameState.value,
                    "lastName" to lastNameState.value,
                    "phoneNumber" to phoneNumberState.value,
                    "city" to cityState.value,
                    "role" to "PUBLIC_DRIVER",
                    "driverType" to "PUBLIC",
                    "publicDriverSubRole" to "MASTER",
                    "createdRouteCode" to routeCodeInputState.value,
                    "createdRouteName" to routeNameToStoreState.value,
                    "profileComplete" to true,
                    "userTypeSelectionComplete" to true,
                    "hasCompletedInitialLocationSetup" to true,
                    "profileUpdatedAt" to FieldValue.serverTimestamp()
                )
                firestore.collection("users").document(userId)
                    .set(profileData, SetOptions.merge())
                    .addOnSuccessListener {
                        Log.d(
                            "PDMSetupScreen",
                            "Perfil de Master de Ruta guardado exitosamente."
                        )
                        Toast.makeText(
                            context,
                            "Configuración guardada.",
                            Toast.LENGTH_SHORT
                        ).show()
                        isLoadingState.value = false
                        // Reached only after both the route write and the profile write succeed,
                        // and after loading is cleared.
                        onSetupComplete()
                    }
                    .addOnFailureListener { e ->
                        Log.e(
                            "PDMSetupScreen",
                            "Error al guardar perfil de usuario Master",
                            e
                        )
                        errorMessageState.value =
                            "Error al guardar tu perfil: ${e.message}"
                        isLoadingState.value = false
                        // Revierte la asignación de la ruta si se hizo en este paso
                        if (existingMasterIdInRoute != userId) {
                            // Runs only when this call changed masterUserId. A missing previous
                            // master deletes the field rather than storing null. A failed rollback
                            // is only logged, and the shown error stays the profile error.
                            firestore.collection("publicTransportRoutes")
                                .document(currentRouteId)
                                .update("masterUserId", existingMasterIdInRoute ?: FieldValue.delete())
                                .addOnFailureListener { revError ->
                                    Log.e(
                                        "PDMSetupScreen",
                                        "Error al revertir masterUserId en ruta",
                                        revError
                                    )
                                }
                        }
                    }
            }
            .addOnFailureListener { e ->
                Log.e(
                    "PDMSetupScreen",
                    "Error al actualizar ruta con masterUserId",
                    e
                )
                // The route update failed, so the profile write never started.
                errorMessageState.value =
                    "Error al asignar la ruta: ${e.message}"
                isLoadingState.value = false
            }
    }
}
