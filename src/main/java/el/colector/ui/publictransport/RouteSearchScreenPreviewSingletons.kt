/*
 * Builds two composable preview lambdas that show RouteSearchScreen in a fixed loading state and a
 * fixed error state. Each one passes an anonymous RouteSearchViewModel subclass built on a
 * FakePreviewPublicTransportRepository. In that subclass the state flows are replaced by constant
 * MutableStateFlow values and the action methods do nothing, so the screen renders a frozen state
 * that user input cannot change. The navigation callbacks only print the route id or event, and
 * both previews use the PASSENGER role.
 */
package el.colector.ui.publictransport

import androidx.compose.runtime.Composable
import el.colector.model.RouteInfo
import el.colector.model.UserRole
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object RouteSearchScreenPreviewSingletons {

    /**
     * Nested object that groups the preview lambdas; they are internal, so only code in the same
     * module can reference them.
     */
    object RouteSearchScreenKt {
        /**
         * Loading preview: isLoading is true, results are empty, there is no error, and the search
         * text is fixed to the string shown.
         */
        internal val loadingStatePreview: @Composable () -> Unit = {
            val fakeLoadingRepo = FakePreviewPublicTransportRepository(simulateError = false)
            RouteSearchScreen(
                viewModel = object : RouteSearchViewModel(fakeLoadingRepo) {
                    // Sobrescribe los estados para simular la carga
                    override val searchText: StateFlow<String> = MutableStateFlow("Buscando...")
                    override val searchResults: StateFlow<List<RouteInfo>> = MutableStateFlow(emptyList<RouteInfo>())
                    override val isLoading: StateFlow<Boolean> = MutableStateFlow(true)
                    override val errorMessage: StateFlow<String?> = MutableStateFlow<String?>(null)

                    // Deshabilita las operaciones reales para el preview
                    override fun performSearch(query: String) {}
                    // Empty so that typing in the preview leaves searchText at its constant value.
                    override fun onSearchTextChanged(text: String) {}
                    override fun clearErrorMessage() {}
                },
                onNavigateForDriverSetup = { routeId -> println("Preview (Driver): $routeId") },
                onNavigateToPassengerRouteMap = { routeId -> println("Preview (Passenger): $routeId") },
                onNavigateUp = { println("Preview: Navigate Up") },
                currentUserRole = UserRole.PASSENGER
            )
        }
        /**
         * Error preview: the repository is built with simulateError true, and the view model
         * exposes a finished load with empty results and a non-null errorMessage.
         */
        internal val errorStatePreview: @Composable () -> Unit = {
            val fakeSearchErrorRepo = FakePreviewPublicTransportRepository(simulateError = true, customErrorMessage = "Error de red simulado para la vista previa.")
            RouteSearchScreen(
                viewModel = object : RouteSearchViewModel(fakeSearchErrorRepo) {
                    override val searchText: StateFlow<String> = MutableStateFlow("Ruta Fallida")
                    override val searchResults: StateFlow<List<RouteInfo>> = MutableStateFlow(emptyList<RouteInfo>()) // No hay resultados en error
                    override val isLoading: StateFlow<Boolean> = MutableStateFlow(false) // Loading ya terminó
                    override val errorMessage: StateFlow<String?> = MutableStateFlow<String?>("Error de conexión. Intenta de nuevo.") // Muestra el error

                    // These actions are empty so the error state is never cleared or replaced by a
                    // new search.
                    override fun performSearch(query: String) {}
                    override fun onSearchTextChanged(text: String) {}
                    override fun clearErrorMessage() {}
                },
                onNavigateForDriverSetup = { routeId -> println("Preview (Driver): $routeId") },
                onNavigateToPassengerRouteMap = { routeId -> println("Preview (Passenger): $routeId") },
                onNavigateUp = { println("Preview: Navigate Up") },
                currentUserRole = UserRole.PASSENGER
            )
        }
    }
}
