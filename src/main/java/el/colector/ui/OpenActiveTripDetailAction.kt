package el.colector.ui

import androidx.navigation.NavHostController

import el.colector.model.Trip

class OpenActiveTripDetailAction(
    private val activeTrip: Trip,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        val tripId = activeTrip.id
        // Null, empty or whitespace-only ids do nothing, so no route lacks its id.
        if (!tripId.isNullOrBlank()) {
            val route = "ride_request_detail_screen/$tripId"
            navController.navigate(route)
        }
    }
}
