package el.colector.ui.trip

/**
 * Define el estado para la pantalla de calificación.
 */
data class TripRatingUiState(
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null
)
