/*
 * Saves the chosen driver type for the signed-in user. It maps the type to a role and a
 * driverType, and it resets profileComplete to false. Loading is shown until the merged write
 * ends.
 */
package el.colector

import com.google.firebase.firestore.SetOptions

internal class SaveDriverTypeCallback(private val mainActivity: MainActivity) :
    Function1<String, Unit> {
    override fun invoke(selectedDriverTypeString: String) {
        val currentUserId = mainActivity.auth.currentUser?.uid
        if (currentUserId == null) {
            return
        }
        mainActivity.setLoadingUserData(true)
        val dataToUpdate = mutableMapOf<String, Any>("profileComplete" to false) // Reset profile complete
        // Only "privado" in any letter case maps to private. Every other string, including an
        // empty one, becomes a public driver.
        if (selectedDriverTypeString.equals("privado", ignoreCase = true)) {
            dataToUpdate["role"] = "PRIVATE_DRIVER"
            dataToUpdate["driverType"] = "PRIVATE"
        } else {
            dataToUpdate["role"] = "PUBLIC_DRIVER"
            dataToUpdate["driverType"] = "PUBLIC"
        }
        mainActivity.firestore.collection("users").document(currentUserId)
            .set(dataToUpdate, SetOptions.merge())
            .addOnCompleteListener {
                // Clears loading whether the write succeeds or fails.
                mainActivity.setLoadingUserData(false)
            }
    }
}
