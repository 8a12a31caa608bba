package el.colector.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import el.colector.MainViewModel
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState

// Content of the public transport route bottom sheet.
internal fun publicTransportSheetContent(
    uiState: State<MainMapUiState>,
    mainViewModel: MainViewModel,
): @Composable ColumnScope.() -> Unit = {
    PublicTransportRouteSheetContent(
        uiState.value.displayedPublicTransportRoutesForSheet,
        uiState.value.publicTransportSearchQuery,
        uiState.value.isLoadingPublicTransportRoutesList,
        { query: String -> mainViewModel.onEvent(MainMapEvent.PublicTransportSearchQueryChanged(query)) },
        { routeId: String -> mainViewModel.onEvent(MainMapEvent.SelectPublicTransportRoute(routeId)) },
        { mainViewModel.onEvent(MainMapEvent.ExitPublicTransportMode) },
    )
}
