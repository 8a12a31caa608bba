/*
 * Callback that forwards each invocation to MainViewModel.startActiveTrip.
 */
package el.colector.ui

import el.colector.MainViewModel

class StartActiveTripAction(
    private val mainViewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.startActiveTrip()
    }
}
