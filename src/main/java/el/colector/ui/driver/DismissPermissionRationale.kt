package el.colector.ui.driver

import androidx.compose.runtime.MutableState

class DismissPermissionRationale(
    private val showPermissionRationaleDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Cancelling the rationale requests nothing and leaves the online flag as it is.
     */
    override fun invoke() {
        showPermissionRationaleDialogDelegate.value = false
    }
}
