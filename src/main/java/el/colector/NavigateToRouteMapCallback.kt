/*
 * Navigates to the passenger route map with the route id as a path segment, so routeId 42 gives
 * PASSENGER_ROUTE_MAP_BASE/42.
 */
package el.colector

import el.colector.ui.navigation.AppDestinations

internal class NavigateToRouteMapCallback(private val mainActivity: MainActivity) :
    Function1<String, Unit> {
    override fun invoke(routeId: String) {
        mainActivity.navController.navigate("${AppDestinations.PASSENGER_ROUTE_MAP_BASE}/$routeId")
    }
}
