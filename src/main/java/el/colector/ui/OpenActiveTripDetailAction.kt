/*
 * Callback that opens the ride request detail screen for the trip it was built with.
 */
package el.colector.ui

import androidx.navigation.NavHostController

import el.colector.model.Trip
import el.colector.ui.navigation.AppDestinations

class OpenActiveTripDetailAction(
    private val activeTrip: Trip,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        val tripId = activeTrip.id
        // A null or blank id makes the click do nothing; an id such as 42 yields the route
        // RIDE_REQUEST_DETAIL_BASE/42.
        if (!tripId.isNullOrBlank()) {
            navController.navigate("${AppDestinations.RIDE_REQUEST_DETAIL_BASE}/$tripId")
        }
    }
}
