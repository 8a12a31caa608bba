/*
 * Callback that closes the rationale dialog and launches the fine location permission request.
 * Before launching, it records that an online attempt is waiting on the permission result.
 */
package el.colector.ui.driver

import androidx.compose.runtime.MutableState

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState

@OptIn(ExperimentalPermissionsApi::class)
class DismissRationaleAndRequestPermission(
    private val fineLocationPermissionState: PermissionState,
    private val showPermissionRationaleDialogState: MutableState<Boolean>,
    private val triedToSetOnlineAfterPermissionRequestState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPermissionRationaleDialogState.value = false
        // This flag is set before the request is launched, so it is already true when the
        // asynchronous permission result arrives.
        triedToSetOnlineAfterPermissionRequestState.value = true
        fineLocationPermissionState.launchPermissionRequest()
    }
}
