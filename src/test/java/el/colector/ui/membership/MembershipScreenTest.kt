/*
 * Drives MembershipScreen through Compose to check code activation end to end. signInAndShowScreen
 * creates and signs in a fresh user with a profile and mounts the screen over a new
 * MembershipViewModel. createCode seeds a membership_codes document whose id is the code itself. A
 * valid unused code must set the profile's expiry about thirty days ahead, record the code on both
 * the profile and the code document, and call onPaymentSuccess. A code of the wrong length, an
 * unknown code and a used code must each show their own message and activate nothing.
 */
package el.colector.ui.membership

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Membership activation with a code, through the screen, on the Firestore and Auth stand-ins. */
@RunWith(AndroidJUnit4::class)
class MembershipScreenTest {

    @get:Rule
    val composeRule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /** Signs in a new user (unique per test) with a profile document, and shows the screen. */
    private fun signInAndShowScreen(email: String, onPaymentSuccess: () -> Unit = {}): String = runBlocking {
        // Each test passes its own email, since creating an account for an address that already
        // exists would fail.
        val uid = auth.createUserWithEmailAndPassword(email, "secreto123").await().user!!.uid
        firestore.collection("users").document(uid).set(mapOf("email" to email)).await()
        val viewModel = MembershipViewModel(firestore, auth, app)
        composeRule.setContent {
            MembershipScreen("Activa tu Membresía", onPaymentSuccess, onNavigateBack = null, viewModel = viewModel)
        }
        uid
    }

    /** The one place a code exists: a document made here, as a purchase would. */
    private fun createCode(code: String, isUsed: Boolean) = runBlocking {
        // Only isUsed is seeded; usedByUid is expected to appear when activation consumes the
        // code.
        firestore.collection("membership_codes").document(code).set(mapOf("isUsed" to isUsed)).await()
    }

    private fun enterCodeAndActivate(code: String) {
        // Replacing rather than appending clears the previous attempt's text before each new code.
        composeRule.onNodeWithText("Código de membresía").performTextReplacement(code)
        composeRule.onNodeWithText("Activar membresía").performClick()
        composeRule.waitForIdle()
    }

    @After
    fun signOut() = auth.signOut()

    @Test
    fun aValidCodeActivatesTheMembershipForThirtyDaysAndTheContactButtonOpensWhatsApp() = runBlocking {
        var paid = false
        val uid = signInAndShowScreen("membresia-ok@colector.test") { paid = true }
        createCode("MEMB-TEST-0001-A", isUsed = false)

        // The field is still empty here, so plain text input is enough.
        composeRule.onNodeWithText("Código de membresía").performTextInput("MEMB-TEST-0001-A")
        composeRule.onNodeWithText("Activar membresía").performClick()
        composeRule.waitForIdle()

        composeRule.onNodeWithText("¡Membresía activada con éxito!").assertIsDisplayed()
        assertTrue(paid)
        val user = firestore.collection("users").document(uid).get().await()
        assertEquals("MEMB-TEST-0001-A", user.getString("lastUsedMembershipCode"))
        // Adding a minute before truncating to whole days absorbs the time between activation and
        // this read: an expiry of 30 days minus a few seconds would otherwise floor to 29.
        val daysLeft = TimeUnit.MILLISECONDS.toDays(
            (user.get("membershipExpiresAt") as Timestamp).toDate().time - System.currentTimeMillis() + 60_000
        )
        assertEquals(30, daysLeft)
        val code = firestore.collection("membership_codes").document("MEMB-TEST-0001-A").get().await()
        assertEquals(true, code.getBoolean("isUsed"))
        assertEquals(uid, code.getString("usedByUid"))

        composeRule.onNodeWithText("Contactar por WhatsApp").performClick()
        // The contact button must start an external ACTION_VIEW intent, read here from the intents
        // the application recorded.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("api.whatsapp.com", intent.data?.host)
    }

    @Test
    fun wrongLengthUnknownAndUsedCodesAreRefusedAndActivateNothing() = runBlocking {
        val uid = signInAndShowScreen("membresia-no@colector.test")
        createCode("MEMB-TEST-0002-U", isUsed = true)

        // MEMB-CORTO has 10 characters and fails the length check. The two other codes have 16, so
        // they pass that check and are looked up in the database.
        enterCodeAndActivate("MEMB-CORTO")
        composeRule.onNodeWithText("El código debe tener 16 dígitos.").assertIsDisplayed()

        enterCodeAndActivate("MEMB-TEST-0002-X")
        composeRule.onNodeWithText("El código ingresado no es válido.").assertIsDisplayed()

        enterCodeAndActivate("MEMB-TEST-0002-U")
        composeRule.onNodeWithText("Este código ya ha sido utilizado.").assertIsDisplayed()

        val user = firestore.collection("users").document(uid).get().await()
        // No attempt set an expiry on the profile, and looking up the unknown code did not create
        // a document for it.
        assertNull(user.get("membershipExpiresAt"))
        assertFalse(firestore.collection("membership_codes").document("MEMB-TEST-0002-X").get().await().exists())
    }
}
