package el.colector.ui.auth

import com.google.firebase.auth.FirebaseUser

// Define un estado común para las pantallas de autenticación.
data class AuthScreenState(
    val currentUser: FirebaseUser? = null,
    val isLoadingAuth: Boolean = false,
    val authErrorMsg: String? = null
)
