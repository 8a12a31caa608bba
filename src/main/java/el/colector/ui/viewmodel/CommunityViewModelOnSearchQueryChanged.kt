/*
 * Waits briefly before a user search, then looks up users whose keyword array holds the normalized
 * query.
 */
package el.colector.ui.viewmodel

import android.util.Log
import el.colector.model.UserProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

internal suspend fun CommunityViewModel.searchUsers(query: String) {
    delay(350)
    // A newer query arrived during the wait, so this one is dropped.
    if (query != _searchQuery.value) return

    try {
        // Uses the trimmed, lowercased query and returns at most 20 matches.
        val result = firestore.collection("users")
            .whereArrayContains("searchKeywords", query.trim().lowercase())
            .limit(20)
            .get()
            .await()

        val users = result.toObjects(UserProfile::class.java)
        _uiState.update { it.copy(searchResults = users, isSearching = false) }
    } catch (e: Exception) {
        // Any failure is logged and clears the searching flag.
        Log.e("CommunityViewModel", "Error en la búsqueda", e)
        _uiState.update { it.copy(isSearching = false, errorMessage = "Error en la búsqueda.") }
    }
}
