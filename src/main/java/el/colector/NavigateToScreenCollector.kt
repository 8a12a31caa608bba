/*
 * Collects Screen destinations and routes each one. RequestPrivateRide is skipped here,
 * NavigateToRideDetail goes through the NavController by its route, and every other screen becomes
 * MainActivity's currentScreen. Two navigation paths therefore coexist: the NavController for
 * route-based screens and the currentScreen field for the rest.
 */
package el.colector

import android.util.Log
import el.colector.ui.navigation.Screen
import kotlinx.coroutines.flow.FlowCollector

internal class NavigateToScreenCollector(
    private val mainActivity: MainActivity
) : FlowCollector<Screen> {
    override suspend fun emit(screenDestination: Screen) {
        Log.d("MainActivityColector", "MainActivity: Colector de navigateToScreen recibió: $screenDestination")
        if (screenDestination is Screen.RequestPrivateRide) {
            // Navigation for this destination happens in PrivateRideNavigationHandler, so acting
            // here as well would navigate twice.
            Log.w("MainActivityColector", "MainActivity: navigateToScreen.collect IGNORANDO ${screenDestination} porque será manejado por initiatePrivateRideNavigationEvent y NavController.")
        } else if (screenDestination is Screen.NavigateToRideDetail) {
            // This reads navController directly, so it must already be set before this event
            // arrives.
            mainActivity.navController.navigate(screenDestination.route)
        } else {
            // Las demás pantallas se muestran actualizando currentScreen
            Log.d("MainActivityColector", "MainActivity: navigateToScreen.collect actualizando currentScreen a $screenDestination")
            mainActivity.currentScreen = screenDestination
            Log.d("MainActivityColector", "MainActivity: currentScreen actualizado a: ${mainActivity.currentScreen} (desde navigateToScreen.collect)")
        }
    }

}
