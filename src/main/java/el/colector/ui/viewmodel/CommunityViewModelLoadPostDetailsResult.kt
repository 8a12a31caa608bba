/*
 * Ends a post-detail load and stores both refs' values; a null error clears any earlier message.
 */
package el.colector.ui.viewmodel

import el.colector.model.Post
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal fun CommunityViewModel.loadPostDetailsResult(error: Ref.ObjectRef<String?>, post: Ref.ObjectRef<Post?>) {
    _uiState.update { it.copy(isLoadingDetail = false, errorMessage = error.element, selectedPost = post.element) }
}
