/*
 * Callback that switches the main map into private ride mode for a car by sending an event to
 * MainViewModel.
 */
package el.colector.ui

import el.colector.MainViewModel
import el.colector.model.PrivateVehicleType
import el.colector.ui.main.MainMapEvent

class EnterCarRideModeAction(
    private val mainViewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.onEvent(MainMapEvent.EnterPrivateRideMode(PrivateVehicleType.CAR))
    }
}
