/*
 * Success callback for the batch that saves a master public-transport driver's user and route. It
 * shows a toast, marks the user as a master public driver approved by the admin, sets the
 * setup-complete flags and shows Home.
 */
package el.colector

import android.util.Log
import android.widget.Toast
import el.colector.model.UserRole
import el.colector.ui.navigation.Screen

internal class PublicTransportMasterSetupSaved(
    private val mainActivity: MainActivity
) : (Void?) -> Unit {
    /**
     * The result argument is unused.
     */
    override fun invoke(result: Void?) {
        Log.i("MainActivityColector", "handlePublicTransportMasterSetup: Batch (usuario y ruta) completado exitosamente.")
        Toast.makeText(mainActivity.applicationContext, "Perfil y Ruta guardados exitosamente.", Toast.LENGTH_LONG).show()
        mainActivity.userRole = UserRole.PUBLIC_DRIVER
        mainActivity.publicDriverSubRole = "MASTER"
        // The batch saved him approved (his administrator's key was accepted).
        mainActivity.masterIsApprovedByAdmin = true
        mainActivity.profileComplete = true
        mainActivity.userTypeSelectionComplete = true
        mainActivity.hasCompletedInitialLocationSetup = true

        // Navegar explícitamente a Home
        mainActivity.currentScreen = Screen.Home

        // Loading ends only after every flag and the screen have been set.
        mainActivity.isLoadingUserData = false
    }

}
