package el.colector

import el.colector.ui.navigation.Screen

/** Switches to the route creation screen. */
internal class CreateRouteHandler(private val activity: MainActivity) : () -> Unit {
    /**
     * Sets the screen directly, with no MainViewModel event involved.
     */
    override fun invoke() {
        activity.currentScreen = Screen.CreateRoute
    }
}
