/*
 * Sets the signed-in user's public driver sub-role to ASSOCIATE with a merged write, showing
 * loading until it completes. With no user, nothing happens.
 */
package el.colector

import com.google.firebase.firestore.SetOptions

internal class SetAssociateSubRoleCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        val currentUserId = mainActivity.auth.currentUser?.uid
        if (currentUserId != null) {
            mainActivity.setLoadingUserData(true)
            mainActivity.firestore.collection("users").document(currentUserId)
                .set(mapOf("publicDriverSubRole" to "ASSOCIATE"), SetOptions.merge())
                .addOnCompleteListener {
                    // Clears loading on success or failure alike.
                    mainActivity.setLoadingUserData(false)
                }
        }
    }
}
