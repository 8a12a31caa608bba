/*
 * Holds one UserProfileUiState for a profile screen. Nothing is loaded until loadUserProfile is
 * called. That call marks loading, then reads the user document and the posts query one after the
 * other in viewModelScope, and writes the outcome back in a single update. Each call launches its
 * own coroutine and does not cancel an earlier one.
 */
package el.colector.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.model.Post
import el.colector.model.UserProfile
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Muestra el perfil de un usuario (users/{userId}) y sus publicaciones, las más recientes primero.
 */
@HiltViewModel
class UserProfileViewModel @Inject constructor(
    private val firestore: FirebaseFirestore
) : ViewModel() {

    private val _uiState = MutableStateFlow(UserProfileUiState())
    val uiState: StateFlow<UserProfileUiState> = _uiState.asStateFlow()

    fun loadUserProfile(userId: String) {
        // Clearing the old error here means a retry does not show the previous message while it
        // loads.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                // toObject gives null when the user document does not exist. The posts query still
                // runs in that case.
                val profile = firestore.collection("users").document(userId).get().await()
                    .toObject(UserProfile::class.java)
                // This combines an equality filter on authorId with ordering by timestamp.
                // Firestore may need a composite index for such a query; if the query fails, the
                // catch below reports it.
                val snapshots = firestore.collection("posts")
                    .whereEqualTo("authorId", userId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .get()
                    .await()
                // toObjects keeps query order, so post i takes its id from documents[i]. For
                // example, the third post gets documents[2].id.
                val posts = snapshots.toObjects(Post::class.java).mapIndexed { index, post ->
                    post.copy(id = snapshots.documents[index].id)
                }
                // A missing profile still publishes any posts found, together with the not-found
                // message.
                _uiState.update {
                    it.copy(
                        userProfile = profile,
                        userPosts = posts,
                        isLoading = false,
                        errorMessage = if (profile == null) "No se encontró el usuario." else null
                    )
                }
            } catch (e: Exception) {
                Log.e("UserProfileViewModel", "Error cargando el perfil", e)
                // On failure the previous profile and posts stay in the state; only the loading
                // flag and the error change.
                _uiState.update { it.copy(isLoading = false, errorMessage = "No se pudo cargar el perfil.") }
            }
        }
    }
}
