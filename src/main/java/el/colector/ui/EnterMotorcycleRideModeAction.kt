/*
 * Callback that sends MainViewModel an EnterPrivateRideMode event carrying the motorcycle vehicle
 * type, leaving the mode change itself to the view model.
 */
package el.colector.ui

import el.colector.MainViewModel
import el.colector.model.PrivateVehicleType
import el.colector.ui.main.MainMapEvent

class EnterMotorcycleRideModeAction(
    private val mainViewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.onEvent(
            MainMapEvent.EnterPrivateRideMode(PrivateVehicleType.MOTORCYCLE),
        )
    }
}
