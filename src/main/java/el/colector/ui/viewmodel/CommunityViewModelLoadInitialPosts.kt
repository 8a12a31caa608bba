package el.colector.ui.viewmodel

import el.colector.model.Post
import kotlinx.coroutines.flow.update

/**
 * Replaces the wall rather than appending; an empty result sets hasMorePosts false.
 */
internal fun CommunityViewModel.loadInitialPosts(posts: List<Post>) {
    // A full page of 24 posts means more may follow
    _uiState.update { it.copy(communityPosts = posts, isLoadingInitial = false, canLoadMore = posts.size.toLong() >= 24L) }
}
