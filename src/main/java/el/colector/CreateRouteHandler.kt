package el.colector

import el.colector.ui.navigation.Screen

/** 切换到创建路线界面。 */
internal class CreateRouteHandler(private val activity: MainActivity) : () -> Unit {
    /**
     * Sets the screen directly, with no MainViewModel event involved.
     */
    override fun invoke() {
        activity.currentScreen = Screen.CreateRoute
    }
}
