/*
 * Navigates the activity's nav controller to the About Colector destination, with no arguments.
 */
package el.colector

import el.colector.ui.navigation.AppDestinations

internal class OpenAboutColectorCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        mainActivity.navController.navigate(AppDestinations.ABOUT_COLECTOR_SCREEN)
    }
}
