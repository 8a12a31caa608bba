/*
 * Switches a driver between online and offline. It first applies the requested state to the UI
 * state flow at once, then writes the matching fields to the user's Firestore document on the IO
 * dispatcher. If that write throws, it restores the earlier UI values and shows an error. The
 * rollback uses the passed snapshot, not the current state, so callers should take the snapshot
 * just before calling.
 */
package el.colector

import android.util.Log
import com.google.firebase.firestore.FieldValue
import el.colector.model.DriverStatus
import el.colector.model.UserRole
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.UiDriverStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// Cambia el estado online del conductor: actualiza la UI de forma optimista, escribe en Firestore y revierte la UI si falla
suspend fun setDriverOnlineStatusUpdate(uiStateSnapshot: MainMapUiState, viewModel:MainViewModel, goOnlineIntent: Boolean,
                                 currentUserActualRole: UserRole, routeIdToUseForPublicDriver: String?, userId: String)
{

    // These come from the snapshot before the optimistic update, so the catch block can put them
    // back.
    val previousIsDriverOnline = uiStateSnapshot.isDriverOnline
    val previousDriverStatus = uiStateSnapshot.driverStatus
    val previousOperatingRouteIdUi = uiStateSnapshot.currentOperatingRouteId

    viewModel._uiState.update {
        // The UI shows a route id only for a public driver going online; every other case clears
        // it to null. Earlier orchestrated-action and location errors are cleared too.
        it.copy(
            orchestratedActionError = null,
            driverLocationError = null,
            driverStatus = if (goOnlineIntent) UiDriverStatus.ONLINE else UiDriverStatus.OFFLINE,
            isDriverOnline = goOnlineIntent,
            currentOperatingRouteId = if (currentUserActualRole == UserRole.PUBLIC_DRIVER && goOnlineIntent) routeIdToUseForPublicDriver else null
        )
    }


    Log.d("MainViewModel", "setDriverOnlineStatus: UI actualizada OPTIMISTAMENTE...")

    withContext(Dispatchers.IO) {
        try {
            val userRef = viewModel.firestore.collection("users").document(userId)

            val newDetailStatusEnum = if (goOnlineIntent) DriverStatus.ONLINE else DriverStatus.OFFLINE
            // serverTimestamp makes Firestore fill lastSeen with the server's time instead of the
            // device clock.
            val userDocUpdateDataMap = hashMapOf<String, Any>(
                "isOnline" to goOnlineIntent,
                "statusDetail" to newDetailStatusEnum.toStringForFirestore(),
                "lastSeen" to FieldValue.serverTimestamp()
            )

            if (goOnlineIntent) {
                userDocUpdateDataMap["lastOnlineTimestamp"] = FieldValue.serverTimestamp()
                if (currentUserActualRole == UserRole.PUBLIC_DRIVER) {
                    // A null or blank route id leaves the stored field as it is rather than
                    // overwriting it.
                    if (!routeIdToUseForPublicDriver.isNullOrBlank()) {
                        userDocUpdateDataMap["currentOperatingRouteId"] = routeIdToUseForPublicDriver
                    }
                }

                // update needs the document to exist. If it doesn't, or the write fails, the
                // exception reaches the catch block and the UI is rolled back.
                userRef.update(userDocUpdateDataMap).await()
                Log.i("MainViewModel", "setDriverOnlineStatus: Documento /users/${userId} actualizado en Firestore. isOnline=${goOnlineIntent}.")
            } else { // Going OFFLINE
                // FieldValue.delete removes the field rather than storing null. Going offline
                // drops lastOnlineTimestamp and, for public drivers, the stored route id.
                userDocUpdateDataMap["lastOnlineTimestamp"] = FieldValue.delete()
                if (currentUserActualRole == UserRole.PUBLIC_DRIVER) {
                    userDocUpdateDataMap["currentOperatingRouteId"] = FieldValue.delete()
                }

                userRef.update(userDocUpdateDataMap).await()
                Log.i("MainViewModel", "setDriverOnlineStatus: Documento /users/${userId} actualizado en Firestore. isOnline=${goOnlineIntent}.")
            }

        } catch (e: Exception) {
            Log.e("MainViewModel", "setDriverOnlineStatus: EXCEPCIÓN GENERAL durante la operación de cambio de estado.", e)
            // The rollback restores the three snapshot values and sets driverLocationError.
            // orchestratedActionError stays cleared.
            withContext(Dispatchers.Main){ // Actualizar UI en Main
                viewModel._uiState.update {
                    it.copy(
                        driverLocationError = "Error al actualizar tu estado online: ${e.message}",
                        driverStatus = previousDriverStatus,
                        isDriverOnline = previousIsDriverOnline,
                        currentOperatingRouteId = previousOperatingRouteIdUi
                    )
                }
            }
        }
    }
}
