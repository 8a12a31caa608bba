/*
 * Asks for the location permissions only on the Home screen, only for private drivers, and only
 * while at least one of them is not yet granted.
 */
package el.colector

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import el.colector.model.UserRole
import el.colector.ui.navigation.Screen

@OptIn(ExperimentalPermissionsApi::class)
internal class LocationPermissionRequester(
    private val mainActivity: MainActivity,
    private val locationPermissionsState: MultiplePermissionsState
) {
    fun request() {
        // If any condition fails, the call does nothing, so a private driver on another screen
        // gets no prompt from this call.
        if (mainActivity.currentScreen == Screen.Home && mainActivity.userRole == UserRole.PRIVATE_DRIVER && !locationPermissionsState.allPermissionsGranted) {
            locationPermissionsState.launchMultiplePermissionRequest()
        }
    }
}
