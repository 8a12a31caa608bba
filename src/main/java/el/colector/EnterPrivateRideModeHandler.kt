package el.colector

import el.colector.model.PrivateVehicleType
import el.colector.ui.main.MainMapEvent

/** 把进入私人载具模式的事件交给 MainViewModel 处理。 */
private class EnterPrivateRideModeHandler(private val activity: MainActivity) :
    (PrivateVehicleType) -> Unit {
    override fun invoke(vehicleType: PrivateVehicleType) {
        // Passes the vehicle type through unchanged; this handler does no checking.
        activity.mainViewModel.onEvent(MainMapEvent.EnterPrivateRideMode(vehicleType))
    }
}
