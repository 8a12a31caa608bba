/*
 * Switches the activity's current screen to route search, with no arguments or other effects.
 */
package el.colector

import el.colector.ui.navigation.Screen

internal class OpenRouteSearchCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        mainActivity.setCurrentScreen(Screen.RouteSearch)
    }
}
