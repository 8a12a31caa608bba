/*
 * Holds the route search screen's state as read-only values; the defaults give empty text, no
 * results, not loading and no error.
 */
package el.colector.ui.publictransport

import el.colector.model.RouteInfo

data class RouteSearchUiState(
    val searchText: String = "",
    val searchResults: List<RouteInfo> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
