package el.colector

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as a launcher does: the real MyColectorApplication, then MainActivity, and prints
 * the texts of the first screen. Run it alone with `mvn -B -ntp test -Dtest=AppStart`.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {

    @Test
    fun startsOnTheSignInScreen() {
        // A fresh install has nobody signed in; the stand-in lives as long as the test JVM.
        FirebaseAuth.getInstance().signOut()
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is MyColectorApplication)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        val texts = composedTexts(activity.window.decorView)
        println("Pantalla inicial: $texts")
        assertTrue(texts.toString(), "Iniciar Sesión" in texts)
    }

    companion object {
        /** Every text in the Compose view tree under [view], in drawing order. */
        fun composedTexts(view: View): List<String> {
            val root = findComposeRoot(view) ?: error("no Compose root in the view tree")
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
            return texts
        }

        private fun findComposeRoot(v: View): RootForTest? = when (v) {
            is RootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findComposeRoot(v.getChildAt(it)) }
            else -> null
        }
    }
}
