/*
 * Callback that navigates straight to the community feature route on the given navigation
 * controller.
 */
package el.colector.ui

import androidx.navigation.NavHostController

class NavigateToCommunityAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("community_feature_route")
    }
}
