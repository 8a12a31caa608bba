package el.colector

internal class NavigateToRouteMapCallback(private val mainActivity: MainActivity) :
    Function1<String, Unit> {
    override fun invoke(routeId: String) {
        // routeId becomes the last path segment of the passenger_route_map route.
        mainActivity.navController.navigate("passenger_route_map/$routeId")
    }
}
