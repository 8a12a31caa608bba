/*
 * Callback that forwards each invocation to MainViewModel.completeActiveTrip.
 */
package el.colector.ui

import el.colector.MainViewModel

class CompleteActiveTripAction(
    private val mainViewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.completeActiveTrip()
    }
}
