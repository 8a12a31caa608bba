/*
 * Clears the submitting flag in the UI state, then runs the caller's onSuccess callback.
 */
package el.colector.ui.viewmodel

import kotlinx.coroutines.flow.update

internal fun CommunityViewModel.promotePostWithCodeSuccess(onSuccess: () -> Unit) {
    _uiState.update {
        it.copy(
            isSubmitting = false
        )
    }
    onSuccess()
}
