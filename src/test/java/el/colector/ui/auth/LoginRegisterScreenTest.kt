/*
 * Drives the login and registration screen under Robolectric with a real AuthViewModel built on
 * the process-wide FirebaseAuth, Firestore and Storage instances, finding fields by their label
 * and buttons by their text. The first test runs one account through its whole life: registration
 * with an identity-card photo, checks on the stored profile, a password-reset request, a sign-in
 * that starts the live-location service, and logout. The second test checks that each auth failure
 * shows on screen as its own message. The auth instance is shared by every test, so the @After
 * hook signs out to keep one test's session from leaking into the next.
 */
package el.colector.ui.auth

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import el.colector.features.driver_tools_feature.service.LiveLocationReporterService
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginRegisterScreenTest {

    /**
     * The rule hosts a ComponentActivity so the test can reach compose.activity and answer,
     * through its shadow, the activity the photo button launches for a result.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh view model
     * while sharing the singleton Firebase instances.
     */
    private val viewModel = AuthViewModel(app, auth, firestore, FirebaseStorage.getInstance())

    @After
    fun signOut() = auth.signOut()

    /**
     * A random UUID keeps each registration on its own address, so a rerun never finds the account
     * an earlier run left behind.
     */
    private fun newEmail() = "usuario-${UUID.randomUUID()}@colector.test"

    // The form is taller than the screen: its nodes are scrolled to before use (the dialog's are not).
    private fun type(label: String, text: String, inDialog: Boolean = false) =
        compose.onAllNodes(hasText(label) and hasSetTextAction()).onLast()
            .apply { if (!inDialog) performScrollTo() }.performTextReplacement(text)

    /**
     * Matching on click action as well as text skips plain labels with the same words, and the
     * scroll brings the button into view on the tall form before the click.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo()

    /**
     * Exactly one of the two links is shown at a time, so its presence tells the mode. If "¿No
     * tienes cuenta? Crea una" is absent the form is in registration mode and the other link is
     * clicked, and the reverse otherwise; each call therefore flips the mode.
     */
    private fun toggleMode() = button(
        if (compose.onAllNodes(hasText("¿No tienes cuenta? Crea una")).fetchSemanticsNodes().isEmpty())
            "Ya tengo cuenta. Iniciar Sesión" else "¿No tienes cuenta? Crea una"
    ).performClick()

    /** Switches the form to registration and accepts the terms. */
    private fun toRegistration() {
        toggleMode()
        // onNode fails when more than one node matches, so the terms checkbox has to be the only
        // toggleable node on the registration form.
        compose.onNode(isToggleable()).performScrollTo().performClick()
    }

    /** Fills the registration form and submits it. */
    private fun register(email: String, password: String) {
        type("Correo Electrónico", email)
        // Labels are matched exactly, so "Contraseña" does not also match "Confirmar Contraseña".
        // onLast picks the last match in the tree, which with the reset dialog open is the
        // dialog's email field and not the form's.
        type("Contraseña", password)
        type("Confirmar Contraseña", password)
        button("Crear Cuenta").performClick()
        // Lets the click's recomposition and the view model's work settle before the caller
        // asserts on the result.
        compose.waitForIdle()
    }

    private fun signIn(email: String, password: String) {
        type("Correo Electrónico", email)
        type("Contraseña", password)
        button("Iniciar Sesión").performClick()
        compose.waitForIdle()
    }

    @Test
    fun registerSignInResetPasswordAndSignOut() {
        // When onNavigateToHome fires, the flag swaps the whole screen for an "Inicio" label,
        // which gives the test something visible to check the navigation against.
        var home by mutableStateOf(false)
        compose.setContent {
            if (home) Text("Inicio") else LoginRegisterScreen(authViewModel = viewModel, onNavigateToHome = { home = true })
        }
        val email = newEmail()

        // Registration with the identity-card photo picked through the form.
        toRegistration()
        // A three-byte file in the cache serves as the photo, and the later assertion compares the
        // stored upload against it byte for byte.
        val card = File(app.cacheDir, "cedula.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        button("Foto de la cédula (opcional)").performClick()
        // Clicking the button records an activity-for-result launch. The shadow answers that same
        // intent with RESULT_OK and the file's URI, so no picker ever appears.
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(card)))
        register(email, "secreta1")

        // The !! fails the test right here if registration left nobody signed in.
        val uid = auth.currentUser!!.uid
        // The task's result is read directly without await, so this line depends on the read
        // having already finished.
        val profile = firestore.collection("users").document(uid).get().result
        // A freshly registered profile starts with an UNKNOWN role and profileComplete false.
        assertEquals("UNKNOWN", profile.getString("role"))
        assertEquals(email, profile.getString("email"))
        assertEquals(false, profile.getBoolean("profileComplete"))
        // The stored identityCardUri is parsed back to a file path, and the file's bytes must
        // equal the picked card's {1, 2, 3}.
        assertArrayEquals(card.readBytes(), File(Uri.parse(profile.getString("identityCardUri")).path!!).readBytes())

        // The user's onboarding made him a public driver; password reset, then sign-in starts his location service.
        firestore.collection("users").document(uid).update(mapOf("role" to "PUBLIC_DRIVER", "driverType" to "PUBLIC"))
        // The permission is granted before sign-in because that sign-in is what starts the
        // location service checked further on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        auth.signOut()
        // After sign-out the form is still in registration mode, and toggleMode switches it back
        // to sign-in, where the forgot-password link is.
        toggleMode()
        button("¿Olvidaste tu contraseña?").performClick()
        // The dialog does not scroll, so the scroll is skipped for its field.
        type("Correo Electrónico", email, inDialog = true)
        compose.onNode(hasText("Enviar Correo de Restablecimiento") and hasClickAction()).performClick()
        compose.onNodeWithText("¡Éxito! Revisa tu bandeja de entrada (y spam) para restablecer tu contraseña.").assertExists()

        // The reset was only requested and never carried out, so the original password still signs
        // in.
        signIn(email, "secreta1")
        compose.onNodeWithText("Inicio").assertExists()
        assertEquals(uid, viewModel.authState.value.currentUser?.uid)
        // The role comes from the Firestore update made above, which shows the view model reloads
        // the profile on sign-in.
        assertEquals("PUBLIC_DRIVER", viewModel.currentUserRole.value)
        // The next started service has to be the location reporter, with the signed-in user's uid
        // passed as the driver id extra.
        val service = shadowOf(app).nextStartedService
        assertEquals(LiveLocationReporterService::class.java.name, service.component?.className)
        assertEquals(uid, service.getStringExtra(LiveLocationReporterService.EXTRA_DRIVER_ID))

        // Sign-out returns to the sign-in screen.
        compose.runOnUiThread { viewModel.logout { home = false } }
        // The forgot-password link appears only in sign-in mode, which shows logout left the form
        // ready for sign-in.
        compose.onNodeWithText("¿Olvidaste tu contraseña?").assertExists()
        assertNull(auth.currentUser)
        assertNull(viewModel.authState.value.currentUser)
    }

    @Test
    fun authErrorsShowOnScreenInTheCodesWords() {
        // No navigation is wired here, so each outcome is read from the messages the screen shows.
        compose.setContent { LoginRegisterScreen(authViewModel = viewModel, onNavigateToHome = {}) }
        val email = newEmail()
        toRegistration()
        // "corta" has five characters, one short of the six the weak-password message asks for.
        register(email, "corta")
        compose.onNodeWithText("La contraseña es demasiado débil. Debe tener al menos 6 caracteres.").assertExists()
        register("no-es-un-correo", "secreta1")
        compose.onNodeWithText("El formato del correo electrónico no es válido.").assertExists()
        // This registration succeeds and signs the account in. Signing out lets the identical
        // registration that follows run into the already-registered email.
        register(email, "secreta1")
        auth.signOut()
        register(email, "secreta1")
        compose.onNodeWithText("Este correo electrónico ya está registrado.").assertExists()

        toggleMode()
        signIn(email, "equivocada")
        compose.onNodeWithText("Contraseña incorrecta o usuario no encontrado.").assertExists()
        // A wrong password and an unknown email are checked apart, because each one produces its
        // own, differently worded message.
        signIn(newEmail(), "secreta1")
        compose.onNodeWithText("Usuario no encontrado o contraseña incorrecta.").assertExists()
        // The form keeps its button disabled while a field is blank; the view model's own check shows the same way.
        compose.runOnUiThread { viewModel.loginUser("", "", {}) }
        compose.onNodeWithText("Correo y contraseña no pueden estar vacíos.").assertExists()
    }
}
