package el.colector.ui.driver

import androidx.compose.runtime.MutableState

// --- Clases de Acciones (Callbacks) con Delegación Explícita ---

class HideSettingsRedirectDialog(
    private val showSettingsRedirectDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only closes the settings dialog; it takes no other action.
     */
    override fun invoke() {
        showSettingsRedirectDialogDelegate.value = false
    }
}
