/*
 * Handles back from route search: it returns to driver setup if the search started there, and
 * otherwise goes to Home.
 */
package el.colector

import el.colector.ui.navigation.Screen

internal class BackFromRouteSearchCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        if (mainActivity.previousScreenBeforeRouteSearchForDriver == Screen.PublicTransportDriverSetup) {
            mainActivity.setCurrentScreen(Screen.PublicTransportDriverSetup)
            // Cleared so the marker does not carry over to a later back press.
            mainActivity.previousScreenBeforeRouteSearchForDriver = null
        } else {
            mainActivity.setCurrentScreen(Screen.Home)
        }
    }
}
