/*
 * Callback that hides the permission rationale dialog by setting its flag to false.
 */
package el.colector.ui.driver

import androidx.compose.runtime.MutableState

class DismissPermissionRationale(
    private val showPermissionRationaleDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPermissionRationaleDialogState.value = false
    }
}
