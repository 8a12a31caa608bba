/*
 * Switches the activity's current screen to Home, with the same body as NavigateHomeCallback.
 */
package el.colector

import el.colector.ui.navigation.Screen

internal class NavigateHomeFallbackCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        mainActivity.setCurrentScreen(Screen.Home)
    }
}
