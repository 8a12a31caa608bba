/*
 * Success callback for saving an associate public-transport driver profile. It shows a toast and
 * sets MainActivity's role and setup flags for a finished public associate driver. It then clears
 * the pending route selection and error, and shows Home.
 */
package el.colector

import android.util.Log
import android.widget.Toast
import el.colector.model.UserRole
import el.colector.ui.navigation.Screen

internal class PublicTransportDriverSetupSaved(
    private val userId: String,
    private val finalSelectedRouteId: String,
    private val mainActivity: MainActivity
) : (Void?) -> Unit {
    /**
     * The Void? result carries nothing, so only completion matters.
     */
    override fun invoke(result: Void?) {
        Log.i("MainActivityColector", "handlePublicTransportDriverSetup: Perfil de conductor asociado guardado para userID: $userId, Ruta: $finalSelectedRouteId")
        Toast.makeText(mainActivity.applicationContext, "Perfil de conductor guardado.", Toast.LENGTH_SHORT).show()
        mainActivity.userRole = UserRole.PUBLIC_DRIVER
        mainActivity.driverType = "PUBLIC"
        mainActivity.publicDriverSubRole = "ASSOCIATE"
        mainActivity.profileComplete = true
        mainActivity.userTypeSelectionComplete = true
        mainActivity.hasCompletedInitialLocationSetup = true
        // Clearing both the selected route and the screen to return to after route search ends the
        // route-picking state.
        mainActivity._selectedRouteForDriver = null
        mainActivity.previousScreenBeforeRouteSearchForDriver = null
        mainActivity.publicDriverSetupError = null

        // Navegar explícitamente a Home
        mainActivity.currentScreen = Screen.Home

        // The loading flag is cleared last, after the role, the flags and the Home screen are set.
        mainActivity.isLoadingUserData = false
    }

}
