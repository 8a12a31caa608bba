/*
 * Renders PublicTransportMasterSetupScreen alone, with a caller that counts submits and sets
 * isLoading, then clears isLoading the way a failed save would. The test requires that the typed
 * values stay, that the fields are enabled again and that a second submit reaches the callback.
 */
package el.colector.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import el.colector.ui.PublicTransportMasterSetupScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The master's setup form as MainActivity shows it, with a save that fails. */
@RunWith(AndroidJUnit4::class)
class MasterSetupFormTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aSaveThatFailsLeavesTheFormOpenToCorrectAndRetry() {
        // Kept in Compose state, so changing it after setContent recomposes the screen with the
        // new loading flag.
        var isLoading by mutableStateOf(false)
        var submits = 0
        compose.setContent {
            PublicTransportMasterSetupScreen(onSetupComplete = { _, _ -> submits++; isLoading = true }, isLoading = isLoading)
        }
        listOf(
            "Nombre de la Ruta *" to "Petare", "Código de la Ruta *" to "P1", "Número Telefónico Movilnet *" to "04161112233",
            "RIF de la Ruta *" to "J-1", "Nombre y Apellido Presidente *" to "José", "Identificación (Cédula) Presidente *" to "1",
            "Clave de Administrador para Aprobar *" to "clave"
        ).forEach { (label, value) -> compose.onNodeWithText(label).performScrollTo().performTextInput(value) }
        compose.onNodeWithText("Finalizar Configuración y Aprobar").performScrollTo().performClick()
        compose.waitForIdle()

        isLoading = false // the caller's save failed
        compose.waitForIdle()
        // The route name typed earlier is still there and can be edited, so the failed save did
        // not reset the form.
        compose.onNodeWithText("Petare").assertIsEnabled()
        compose.onNodeWithText("Finalizar Configuración y Aprobar").performScrollTo().assertIsEnabled().performClick()
        // Two calls show that the button worked again once isLoading went back to false.
        assertEquals(2, submits)
    }
}
