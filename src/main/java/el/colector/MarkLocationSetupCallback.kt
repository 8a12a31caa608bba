/*
 * Marks the signed-in user's initial location setup as done in their users document, and shows the
 * loading state until the write finishes.
 */
package el.colector

import com.google.firebase.firestore.SetOptions

internal class MarkLocationSetupCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        val currentUserId = mainActivity.auth.currentUser?.uid
        // With no signed-in user, nothing is written and loading is never shown.
        if (currentUserId != null) {
            mainActivity.setLoadingUserData(true)
            mainActivity.firestore.collection("users").document(currentUserId)
                .set(mapOf("hasCompletedInitialLocationSetup" to true), SetOptions.merge())
                .addOnCompleteListener {
                    // Runs on success and failure alike, so loading is cleared either way.
                    mainActivity.setLoadingUserData(false)
                }
        }
    }
}
