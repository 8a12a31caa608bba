/*
 * Function object that closes the permission error dialog by setting its shared state to false.
 */
package el.colector

import androidx.compose.runtime.MutableState

internal class DismissPermissionErrorDialog(
    private val showPermissionErrorDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPermissionErrorDialog.value = false
    }
}
