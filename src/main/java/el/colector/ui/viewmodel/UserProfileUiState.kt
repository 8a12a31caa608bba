package el.colector.ui.viewmodel

import el.colector.model.Post
import el.colector.model.UserProfile

/**
 * Representa el estado de la UI para la pantalla de perfil de usuario.
 * Contiene la información del perfil, las publicaciones del usuario, el estado de carga y cualquier mensaje de error.
 */
data class UserProfileUiState(
    val userProfile: UserProfile? = null,
    val userPosts: List<Post> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)
