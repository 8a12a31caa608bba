/*
 * Signs a passenger account up and back out, builds the main view model in its own ViewModelStore,
 * and then signs in again. It then checks that the user's Firestore document ends up holding the
 * device's messaging token under fcmToken. The view model is created while nobody is signed in, so
 * the token it writes can only come from the second sign-in. tearDown clears the store and signs
 * out, so the next test starts with no view model and no user.
 */
package el.colector.ui.membership

import android.app.Application
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import el.colector.idleUntil
import el.colector.newMainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The device's messaging token is stored on the user who signs in while the app runs. */
@RunWith(AndroidJUnit4::class)
class PushTokenTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val store = ViewModelStore()

    @After
    fun tearDown() {
        store.clear()
        auth.signOut()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun signingInStoresTheDeviceTokenOnTheUser() {
        auth.createUserWithEmailAndPassword("token-user@colector.test", "secreta1")
        val uid = auth.currentUser!!.uid
        db.collection("users").document(uid).set(mapOf("uid" to uid, "role" to "PASSENGER"))
        // Signing out before the view model exists means the view model starts with nobody signed
        // in.
        auth.signOut()
        newMainViewModel(store)
        ShadowLooper.idleMainLooper()

        auth.signInWithEmailAndPassword("token-user@colector.test", "secreta1")
        val user = db.collection("users").document(uid)
        // Polls the document until the field appears, and only then compares its value with the
        // token.
        idleUntil("token guardado") { user.get().result.getString("fcmToken") != null }
        assertEquals(FirebaseMessaging.getInstance().token.result, user.get().result.getString("fcmToken"))
    }
}
