/*
 * Callback that leaves navigation to the reports screen to MainViewModel by sending a
 * NavigateToReports event.
 */
package el.colector.ui

import el.colector.MainViewModel
import el.colector.ui.main.MainMapEvent

class NavigateToReportsAction(
    private val mainViewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.onEvent(MainMapEvent.NavigateToReports)
    }
}
