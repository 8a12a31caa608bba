/*
 * Callback that asks MainViewModel to leave public transport mode by sending the
 * ExitPublicTransportMode event.
 */
package el.colector.ui

import el.colector.MainViewModel
import el.colector.ui.main.MainMapEvent

class ExitPublicTransportModeAction(
    private val mainViewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.onEvent(MainMapEvent.ExitPublicTransportMode)
    }
}
