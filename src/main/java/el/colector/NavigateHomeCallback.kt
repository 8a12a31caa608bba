/*
 * Switches the activity's current screen to Home and takes no arguments.
 */
package el.colector

import el.colector.ui.navigation.Screen

internal class NavigateHomeCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        mainActivity.setCurrentScreen(Screen.Home)
    }
}
