/*
 * Holds the community screen's whole state as one immutable value: the paged post feed, the user's
 * own posts, profile search results, a selected post's detail, progress flags, and error and
 * success messages.
 */
package el.colector.ui.viewmodel

import el.colector.model.Post
import el.colector.model.UserProfile

/**
 * The defaults describe the first screen before any load finishes: the initial load is running,
 * more pages are assumed to exist, nothing is selected and no messages are shown.
 */
data class CommunityUiState(
    val communityPosts: List<Post> = emptyList(),
    val isLoadingInitial: Boolean = true,
    val isLoadingMore: Boolean = false,
    val canLoadMore: Boolean = true,
    val userPosts: List<Post> = emptyList(),
    val searchResults: List<UserProfile> = emptyList(),
    val isSearching: Boolean = false,
    val isUploading: Boolean = false,
    val errorMessage: String? = null,
    val selectedPost: Post? = null,
    val isLoadingDetail: Boolean = false,
    val isSubmitting: Boolean = false,
    val successMessage: String? = null
)
