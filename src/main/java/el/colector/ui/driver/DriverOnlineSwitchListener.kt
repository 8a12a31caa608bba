/*
 * Handles the driver's online toggle by first clearing any earlier status error. Turning it off
 * sets OFFLINE directly. Turning it on sets ONLINE only when fine location is already granted.
 * Otherwise it either shows the rationale dialog or launches the system permission request. The
 * driver is never set ONLINE without the permission; a launched request only records the pending
 * attempt in a flag.
 */
package el.colector.ui.driver

import androidx.compose.runtime.MutableState

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.shouldShowRationale

import el.colector.model.DriverStatus
import el.colector.ui.auth.AuthViewModel

@OptIn(ExperimentalPermissionsApi::class)
class DriverOnlineSwitchListener(
    private val fineLocationPermissionState: PermissionState,
    private val authViewModel: AuthViewModel,
    private val showPermissionRationaleDialogState: MutableState<Boolean>,
    private val triedToSetOnlineAfterPermissionRequestState: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(userWantsSwitchOn: Boolean) {
        android.util.Log.d("DriverDashboard", "Switch toggled. Quiere ON: $userWantsSwitchOn. Permiso actual: ${fineLocationPermissionState.status}")
        // The error is cleared on every toggle, in either direction, so a message from an earlier
        // attempt does not stay on screen.
        authViewModel.clearDriverStatusUpdateError()
        if (userWantsSwitchOn) {
            if (fineLocationPermissionState.status.isGranted) {
                android.util.Log.d("DriverDashboard", "Switch ON: Permiso FINE_LOCATION ya OK. Actualizando a ONLINE.")
                authViewModel.updateDriverOnlineStatus(DriverStatus.ONLINE)
            } else {
                // When permission is not granted and a rationale should be shown, only the dialog
                // flag is set here and no request is launched.
                if (fineLocationPermissionState.status.shouldShowRationale) {
                    android.util.Log.d("DriverDashboard", "Switch ON: Permiso FINE_LOCATION necesita rationale.")
                    showPermissionRationaleDialogState.value = true
                } else {
                    android.util.Log.d("DriverDashboard", "Switch ON: Permiso FINE_LOCATION NO OK. Solicitando.")
                    // The status is not updated on this path. Going online waits on the permission
                    // result, and this flag records the attempt before the asynchronous request
                    // starts.
                    triedToSetOnlineAfterPermissionRequestState.value = true
                    fineLocationPermissionState.launchPermissionRequest()
                }
            }
        } else {
            android.util.Log.d("DriverDashboard", "Switch OFF: Actualizando a OFFLINE.")
            authViewModel.updateDriverOnlineStatus(DriverStatus.OFFLINE)
        }
    }
}
