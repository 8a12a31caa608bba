/*
 * Clears the initial loading flag and shows a fixed error when the feed fails.
 */
package el.colector.ui.viewmodel

import kotlinx.coroutines.flow.update

internal fun CommunityViewModel.loadInitialPostsFailure() {
    _uiState.update { it.copy(isLoadingInitial = false, errorMessage = "Error al cargar el muro.") }
}
