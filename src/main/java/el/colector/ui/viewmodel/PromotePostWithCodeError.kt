/*
 * Stops submitting and shows the exception's message in the UI state, or a fallback when null.
 */
package el.colector.ui.viewmodel

import kotlinx.coroutines.flow.update

internal fun CommunityViewModel.promotePostWithCodeError(e: Exception) {
    _uiState.update {
        it.copy(
            isSubmitting = false,

            errorMessage = e.message ?: "Error al canjear."
        )
    }
}
