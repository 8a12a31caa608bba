package el.colector.ui.membership

/**
 * Representa el estado de la UI de membresías.
 *
 * @param isLoading Indica si una operación está en curso.
 * @param error Un mensaje de error para mostrar al usuario.
 * @param successMessage Un mensaje de éxito para mostrar al usuario.
 * @param membershipActive Indica si la activación fue exitosa.
 */
data class MembershipUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    val membershipActive: Boolean = false
)
