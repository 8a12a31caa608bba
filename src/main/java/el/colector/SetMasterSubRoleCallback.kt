/*
 * Sets the signed-in user's public driver sub-role to MASTER, the same way as the associate
 * callback. The merge keeps the user's other fields.
 */
package el.colector

import com.google.firebase.firestore.SetOptions

internal class SetMasterSubRoleCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        val currentUserId = mainActivity.auth.currentUser?.uid
        if (currentUserId != null) {
            mainActivity.setLoadingUserData(true)
            mainActivity.firestore.collection("users").document(currentUserId)
                .set(mapOf("publicDriverSubRole" to "MASTER"), SetOptions.merge())
                .addOnCompleteListener {
                    // Runs whether the write succeeds or fails.
                    mainActivity.setLoadingUserData(false)
                }
        }
    }
}
