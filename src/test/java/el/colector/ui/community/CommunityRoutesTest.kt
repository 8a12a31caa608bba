/*
 * Launches MainActivity with a passenger already signed in and checks the community routes the
 * main map leads to: from the feed to a post, from the post to its author's profile, and from the
 * user's own profile to its posts and sign-out. Users and posts are created through Auth and
 * Firestore before launch, each call blocked on with runBlocking and await. Each test instance
 * takes a random eight-character suffix n, which goes into every email and post text so the waits
 * match only this run's data. The waits idle the main looper on each check, because results are
 * handed to that looper and need it to run.
 */
package el.colector.ui.community

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.MainActivity
import el.colector.model.Post
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The community and profile screens as the app reaches them from the main map. */
@RunWith(AndroidJUnit4::class)
class CommunityRoutesTest {

    /**
     * An empty rule is enough, since ActivityScenario launches and owns the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    private val n = UUID.randomUUID().toString().take(8)

    /** A passenger with a complete profile, signed in. */
    private fun signIn(name: String, bio: String): String = runBlocking {
        // Creating the account also signs it in, so the last user created here is the current user
        // when the activity starts.
        val uid = auth.createUserWithEmailAndPassword("$name-$n@colector.test", "secreto1").await().user!!.uid
        firestore.collection("users").document(uid).set(
            mapOf("uid" to uid, "email" to "$name-$n@colector.test", "name" to name, "bio" to bio, "role" to "PASSENGER",
                "profileComplete" to true, "hasCompletedInitialLocationSetup" to true)
        ).await()
        uid
    }

    private fun seedPost(text: String, authorId: String, authorName: String) = runBlocking {
        // Three hundred years ahead, about 9.46e12 ms, computed in Long thanks to 300L so the
        // product cannot overflow Int. A newest-first feed therefore puts this post ahead of any
        // post dated now.
        val ahead = Date(System.currentTimeMillis() + 300L * 365 * 24 * 3600 * 1000)
        firestore.collection("posts").add(Post(authorId = authorId, authorName = authorName, text = text, timestamp = ahead)).await()
    }

    /**
     * The five-second wait idles the main looper on each poll so that posted results get a chance
     * to reach the UI.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun communityOpensFromTheMainMapAndAPostLeadsToItsAuthor() {
        val author = signIn("rosa", "Vendo arepas en Catia")
        // The author is signed out before the reader signs in, so the post belongs to another user
        // when "lee" views it.
        auth.signOut()
        seedPost("Arepas calientes $n", author, "rosa")
        signIn("lee", "")
        ActivityScenario.launch(MainActivity::class.java).use {
            // This text marks the main map, and it must be shown before the Comunidad entry is
            // used.
            waitFor("Transporte público")
            compose.onNodeWithText("Comunidad").performClick()
            waitFor("Arepas calientes $n")
            // The seeded post may sit below the fold of the feed, so the scrollable list scrolls
            // to it before the click.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Arepas calientes $n"))
            compose.onNodeWithText("Arepas calientes $n").performClick()
            waitFor("Publicación")
            // Clicking the author's name on the detail screen opens the profile, which shows the
            // author's bio.
            compose.onNodeWithText("rosa").performClick()
            waitFor("Vendo arepas en Catia")
        }
        // This class has no @After hook, so each test ends its own session. The second test does
        // it through the UI and then asserts nobody is signed in.
        auth.signOut()
    }

    @Test
    fun ownProfileShowsHisPostsAndSignsOut() {
        val uid = signIn("mario", "Taxista de noche")
        seedPost("Mi primera publicación $n", uid, "mario")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Transporte público")
            compose.onNodeWithContentDescription("Menú de perfil").performClick()
            compose.onNodeWithText("Perfil").performClick()
            waitFor("Taxista de noche")
            compose.onNodeWithText("Mi primera publicación $n").assertExists()
            compose.onNodeWithText("Cerrar sesión").performClick()
            waitFor("¿Olvidaste tu contraseña?")
        }
        assertNull(auth.currentUser)
    }
}
