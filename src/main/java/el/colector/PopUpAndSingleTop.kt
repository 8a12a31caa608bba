package el.colector

import androidx.navigation.NavOptionsBuilder

internal class PopUpAndSingleTop(
    private val mainActivity: MainActivity
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(p1: NavOptionsBuilder) {
        // Pops the whole graph, including its start destination, so only the new destination
        // remains.
        p1.popUpTo(mainActivity.navController.graph.id) { inclusive = true }
        p1.launchSingleTop = true
    }

}
