package el.colector

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.ui.navigation.Screen
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class MainActivityStartTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signedOutStartShowsSignIn() {
        FirebaseAuth.getInstance().signOut()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("¿Olvidaste tu contraseña?").assertExists()
            scenario.onActivity { assertEquals(Screen.LoginRegister, it.currentScreen) }
        }
    }

    @Test
    fun signedInUserWithCompleteProfileLandsOnMainMap() {
        // The user registers and completes his passenger profile through the stand-ins.
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("pasajero-${UUID.randomUUID()}@colector.test", "secreta1")
        val uid = auth.currentUser!!.uid
        FirebaseFirestore.getInstance().collection("users").document(uid).set(
            mapOf(
                "email" to auth.currentUser!!.email,
                "role" to "PASSENGER",
                "profileComplete" to true,
                "hasCompletedInitialLocationSetup" to true
            )
        )
        ShadowLooper.idleMainLooper()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Transporte público")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("El Colector").assertIsDisplayed()
            scenario.onActivity { assertEquals(Screen.Home, it.currentScreen) }
        }
        auth.signOut()
    }
}
