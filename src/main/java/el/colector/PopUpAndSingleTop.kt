/*
 * Navigation options that clear the whole back stack, including the graph root, and avoid stacking
 * a duplicate destination.
 */
package el.colector

import androidx.navigation.NavOptionsBuilder

internal class PopUpAndSingleTop(
    private val mainActivity: MainActivity
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptions: NavOptionsBuilder) {
        navOptions.popUpTo(mainActivity.navController.graph.id) { inclusive = true }
        navOptions.launchSingleTop = true
    }

}
