package el.colector

import el.colector.model.PrivateVehicleType
import el.colector.ui.main.MainMapEvent

/** Hands the event of entering private ride mode to MainViewModel. */
private class EnterPrivateRideModeHandler(private val activity: MainActivity) :
    (PrivateVehicleType) -> Unit {
    override fun invoke(vehicleType: PrivateVehicleType) {
        // Passes the vehicle type through unchanged; this handler does no checking.
        activity.mainViewModel.onEvent(MainMapEvent.EnterPrivateRideMode(vehicleType))
    }
}
