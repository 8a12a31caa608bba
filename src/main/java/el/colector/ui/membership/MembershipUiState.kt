package el.colector.ui.membership

/**
 * Representa el estado de la UI de membresías.
 *
 * @param isLoading Indica si una operación está en curso.
 * @param errorMessage Un mensaje de error para mostrar al usuario.
 * @param successMessage Un mensaje de éxito para mostrar al usuario.
 * @param isActivationSuccessful Indica si la activación fue exitosa.
 */
data class MembershipUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isActivationSuccessful: Boolean = false
)
