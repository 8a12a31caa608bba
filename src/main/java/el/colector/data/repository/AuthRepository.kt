/*
 * Reads the signed-in user's id from the injected FirebaseAuth, giving null when no user is signed
 * in.
 */
package el.colector.data.repository

import com.google.firebase.auth.FirebaseAuth
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AuthRepository @Inject constructor(
    private val auth: FirebaseAuth
) {
    fun getCurrentUserId(): String? {
        return auth.currentUser?.uid
    }
}
