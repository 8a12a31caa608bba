package el.colector

// Eventos de interfaz de usuario.
sealed interface UiEvent {
    data class ShowToast(val message: String) : UiEvent
    data class Navigate(val route: String) : UiEvent
    /**
     * Carries no data, so one shared instance serves every emission.
     */
    object NavigateUp : UiEvent
}
