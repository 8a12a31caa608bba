package el.colector.ui.driver

import el.colector.model.Trip

/**
 * Every field has a default, so TripRatingUiState() is the idle starting state.
 */
data class TripRatingUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val ratingSubmittedSuccessfully: Boolean = false,
    val tripDetails: Trip? = null,
    val userToRateName: String? = null // Para mostrar a quién se está calificando
)
