/*
 * Menu-item callback that navigates to the same community feature route as
 * NavigateToCommunityAction.
 */
package el.colector.ui

import androidx.navigation.NavHostController

class NavigateToCommunityFromMenuAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("community_feature_route")
    }
}
