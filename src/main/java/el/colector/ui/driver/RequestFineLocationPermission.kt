/*
 * Callback that asks for fine location permission. When the platform says a rationale should be
 * shown, it shows the rationale dialog instead of the system prompt.
 */
package el.colector.ui.driver

import androidx.compose.runtime.MutableState

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.shouldShowRationale

@OptIn(ExperimentalPermissionsApi::class)
class RequestFineLocationPermission(
    private val fineLocationPermissionState: PermissionState,
    private val showPermissionRationaleDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (fineLocationPermissionState.status.shouldShowRationale) {
            showPermissionRationaleDialogState.value = true
        } else {
            // Unlike the switch listener, this path launches the request without marking an online
            // attempt.
            fineLocationPermissionState.launchPermissionRequest()
        }
    }
}
