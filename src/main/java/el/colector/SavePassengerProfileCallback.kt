/*
 * Saves the passenger profile form to the signed-in user's document, marking it complete with role
 * PASSENGER, and shows loading until the write ends.
 */
package el.colector

import com.google.firebase.firestore.SetOptions

internal class SavePassengerProfileCallback(private val mainActivity: MainActivity) :
    Function1<Map<String, Any>, Unit> {
    override fun invoke(passengerProfileData: Map<String, Any>) {
        val currentUserId = mainActivity.auth.currentUser?.uid
        if (currentUserId != null) {
            mainActivity.setLoadingUserData(true)
            // Copied so the caller's map is left unchanged. These puts override any keys of the
            // same name sent by the form.
            val dataToSave = passengerProfileData.toMutableMap().apply {
                put("profileComplete", true)
                put("role", "PASSENGER")
            }
            mainActivity.firestore.collection("users").document(currentUserId)
                .set(dataToSave, SetOptions.merge())
                .addOnCompleteListener {
                    // Runs on success or failure, so loading always ends.
                    mainActivity.setLoadingUserData(false)
                }
        }
    }
}
