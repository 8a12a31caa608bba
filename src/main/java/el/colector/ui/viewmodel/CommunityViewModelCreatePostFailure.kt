/*
 * Ends a failed post upload: clears the submitting flag and shows the exception's message.
 */
package el.colector.ui.viewmodel

import kotlinx.coroutines.flow.update

internal fun CommunityViewModel.createPostFailure(e: Exception) {
    _uiState.update {
        it.copy(
            isSubmitting = false,
            errorMessage = "Error al subir la publicación: ${e.message}"
        )
    }
}
