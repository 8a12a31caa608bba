/*
 * Replaces the user's post list in UI state and leaves other fields unchanged.
 */
package el.colector.ui.viewmodel

import el.colector.model.Post
import kotlinx.coroutines.flow.update

internal fun CommunityViewModel.loadUserPosts(userPosts: List<Post>) {
    _uiState.update { it.copy(userPosts = userPosts) }
}
