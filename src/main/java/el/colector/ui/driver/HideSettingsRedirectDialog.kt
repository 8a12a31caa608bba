/*
 * Callback that hides the settings redirect dialog by setting its flag to false.
 */
package el.colector.ui.driver

import androidx.compose.runtime.MutableState

class HideSettingsRedirectDialog(
    private val showSettingsRedirectDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsRedirectDialogState.value = false
    }
}
