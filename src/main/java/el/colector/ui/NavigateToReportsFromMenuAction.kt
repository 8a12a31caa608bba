/*
 * Menu-item callback that sends MainViewModel the same NavigateToReports event as
 * NavigateToReportsAction.
 */
package el.colector.ui

import el.colector.MainViewModel
import el.colector.ui.main.MainMapEvent

class NavigateToReportsFromMenuAction(
    private val mainViewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        mainViewModel.onEvent(MainMapEvent.NavigateToReports)
    }
}
