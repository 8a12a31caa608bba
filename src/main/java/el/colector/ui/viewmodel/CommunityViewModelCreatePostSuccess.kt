/*
 * Ends a successful post upload by putting the new post first in both the community and user
 * lists.
 */
package el.colector.ui.viewmodel

import el.colector.model.Post
import kotlinx.coroutines.flow.update

internal fun CommunityViewModel.createPostSuccess(onSuccess: () -> Unit, finalPostForUi: Post) {
    _uiState.update { state ->
        state.copy(
            communityPosts = listOf(finalPostForUi) + state.communityPosts,
            userPosts = listOf(finalPostForUi) + state.userPosts,
            isSubmitting = false
        )
    }
    // Invoked only after the state update.
    onSuccess()
}
