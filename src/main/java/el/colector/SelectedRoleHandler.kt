/*
 * Handles the role picked by the user. "Pasajero" is saved to the user's Firestore document, and
 * any other choice moves to driver type selection.
 */
package el.colector

import com.google.firebase.firestore.SetOptions
import el.colector.ui.navigation.Screen

internal class SelectedRoleHandler(
    private val mainActivity: MainActivity
) : (String) -> Unit {
    override fun invoke(selectedRoleString: String) {
        val userId = mainActivity.auth.currentUser?.uid
        // With no signed-in user nothing happens, and the loading flag is left unchanged.
        if (userId != null) {
            mainActivity.isLoadingUserData = true
            // The match ignores case, so "pasajero" also counts.
            if (selectedRoleString.equals("Pasajero", ignoreCase = true)) {
                val passengerData = mapOf(
                    "role" to "PASSENGER",
                    "profileComplete" to false
                )
                // Merge keeps the document's other fields, and loading ends when the write
                // finishes, whether it succeeds or fails.
                mainActivity.firestore.collection("users").document(userId).set(passengerData, SetOptions.merge())
                    .addOnCompleteListener { mainActivity.isLoadingUserData = false }
            } else {
                mainActivity.currentScreen = Screen.DriverTypeSelection
                mainActivity.isLoadingUserData = false
            }
        }
    }

}
