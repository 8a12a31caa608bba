/*
 * Renders a route search screen that collects four flows from RouteSearchViewModel (search text,
 * results, loading flag and error message) and shows one body state picked by a priority chain:
 * spinner, error with retry, no-match message, results list, then a blank-query hint. Each
 * keystroke goes back to the view model through onSearchTextChanged, and the screen redraws when
 * the view model emits new values. Tapping a route passes its id to one of two navigation
 * callbacks, chosen by the role given to the screen. The previews below only vary the role and
 * rely on the hiltViewModel default for the view model.
 */
package el.colector.ui.publictransport

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import el.colector.model.RouteInfo
import el.colector.model.UserRole
import el.colector.ui.theme.ColectorTheme

/**
 * Composable function that displays the route search screen.
 * Lets the user search routes by text and select a route from the list.
 * Depending on the user's role (public driver or passenger), navigates to the next screen of the flow.
 *
 * @param viewModel Instance of RouteSearchViewModel. Obtained via Hilt.
 * @param onNavigateForDriverSetup Callback invoked to navigate to the driver's setup.
 *                                 Passes the ID of the selected route.
 * @param onNavigateToPassengerRouteMap Callback invoked to navigate to the passenger's map when a route is selected.
 *                                      Passes the ID of the selected route.
 * @param onNavigateUp Callback invoked to navigate to the previous screen.
 * @param currentUserRole The current user's role (PUBLIC_DRIVER or PASSENGER).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RouteSearchScreen(
    viewModel: RouteSearchViewModel = hiltViewModel(),
    onNavigateForDriverSetup: (routeId: String) -> Unit,
    onNavigateToPassengerRouteMap: (routeId: String) -> Unit,
    onNavigateUp: () -> Unit,
    currentUserRole: UserRole
) {
    // collectAsState subscribes to each flow, and reading .value during composition makes the
    // screen recompose whenever the view model emits a new value.
    val searchTextState = viewModel.searchText.collectAsState()
    val searchResultsState = viewModel.searchResults.collectAsState()
    val isLoadingState = viewModel.isLoading.collectAsState()
    val errorMessageState = viewModel.errorMessage.collectAsState()

    // This runs on every recomposition, not once per visit, so it logs again each time any
    // collected state changes.
    Log.d("RouteSearchScreen", "RouteSearchScreen Composable. Rol Actual: ${currentUserRole.name}")

    // Scaffold reserves space for the top bar through paddingValues, and the Column applies them
    // before its own 16.dp so content starts below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Buscar Ruta") },
                navigationIcon = {
                    IconButton(onClick = onNavigateUp) {
                        // "Volver" is the icon's accessibility description, not visible text.
                        Icon(Icons.Filled.ArrowBack, "Volver")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The field is controlled: it displays searchTextState and forwards each edit to the
            // view model, so the text on screen only updates once searchText emits the new value.
            OutlinedTextField(
                value = searchTextState.value,
                onValueChange = viewModel::onSearchTextChanged,
                label = { Text("Buscar por código o nombre de ruta") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The order of these branches sets precedence. For example, if isLoading is true while
            // three results are held, only the spinner is shown, and an error only shows when
            // loading is false.
            if (isLoadingState.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (errorMessageState.value != null) {
                // The !! depends on the null check in the branch condition just above, which reads
                // the same state during this composition.
                Text(
                    text = errorMessageState.value!!,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(8.dp)
                )
                // Retry re-submits the current searchText through onSearchTextChanged, the same
                // entry point that typing uses, instead of calling a separate reload.
                Button(onClick = { viewModel.onSearchTextChanged(viewModel.searchText.value) }) { Text("Reintentar Búsqueda")}
            } else if (searchResultsState.value.isEmpty() && searchTextState.value.isNotBlank()) {
                // This branch is reached only when loading is false, there is no error, the
                // results are empty and the query is not blank. A query of "  " counts as blank
                // and falls through to the hint branch instead.
                Text(
                    text = "No se encontraron rutas para \"${searchTextState.value}\".",
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(8.dp)
                )
            } else if (searchResultsState.value.isNotEmpty()) {
                Text(
                    text = "Rutas Disponibles:",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                )
                // fillMaxSize lets the list take the Column's remaining height and scroll on its
                // own below the header text.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys use the route id; LazyColumn needs every key in the list to be unique.
                    items(searchResultsState.value, key = { route -> route.id }) { route: RouteInfo ->
                        ListItem(
                            headlineContent = { Text(route.name) },
                            supportingContent = { Text("Código: ${route.code}") },
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Each item's click lambda captures its own route, so the id
                                // passed on is the one for the tapped row.
                                val routeId = route.id
                                // Only PUBLIC_DRIVER goes to driver setup. Every other role, not just
                                // PASSENGER, takes the passenger route map path.
                                if (currentUserRole == UserRole.PUBLIC_DRIVER) {
                                    Log.d("RouteSearchScreen", "Conductor seleccionó ruta: ${route.name} (ID: $routeId), navegando a configuración dirección.")
                                    onNavigateForDriverSetup(routeId)
                                } else {
                                    Log.d("RouteSearchScreen", "Pasajero seleccionó ruta: ${route.name} (ID: $routeId), navegando a vista de líneas/paraderos.")
                                    onNavigateToPassengerRouteMap(routeId)
                                }
                            }
                        )
                        // The divider is emitted inside every item after its ListItem, so the last
                        // route also gets one.
                        HorizontalDivider()
                    }
                }
            } else if (searchTextState.value.isBlank()){
                // This branch covers an empty result list with a blank query. A blank query that
                // still has results takes the list branch, because that branch is checked first,
                // so the five branches together leave no state without content.
                Text(
                    text = "Ingresa el código o nombre de una ruta, o espera a que carguen las rutas disponibles.",
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(8.dp).align(Alignment.CenterHorizontally)
                )
            }
        }
    }
}

/**
 * Every preview omits viewModel, so each one goes through the hiltViewModel default, and the
 * states it shows come from that view model's flows rather than from arguments here.
 */
@Preview(showBackground = true, name = "Búsqueda Pasajero Vacío")
@Composable
fun RouteSearchScreenEmptyPassengerPreview() {
    ColectorTheme {
        RouteSearchScreen(
            onNavigateForDriverSetup = {},
            onNavigateToPassengerRouteMap = {},
            onNavigateUp = {},
            currentUserRole = UserRole.PASSENGER
        )
    }
}

/**
 * This preview passes PUBLIC_DRIVER, so a tap on a listed route would take the driver setup
 * branch.
 */
@Preview(showBackground = true, name = "Búsqueda Pasajero Con Resultados")
@Composable
fun RouteSearchScreenWithResultsDriverPreview() {
    ColectorTheme {
        RouteSearchScreen(
            onNavigateForDriverSetup = {},
            onNavigateToPassengerRouteMap = {},
            onNavigateUp = {},
            currentUserRole = UserRole.PUBLIC_DRIVER
        )
    }
}

@Preview(showBackground = true, name = "Búsqueda Pasajero Cargando")
@Composable
fun RouteSearchScreenLoadingPassengerPreview() {
    ColectorTheme {
        RouteSearchScreen(
            onNavigateForDriverSetup = {},
            onNavigateToPassengerRouteMap = {},
            onNavigateUp = {},
            currentUserRole = UserRole.PASSENGER
        )
    }
}

@Preview(showBackground = true, name = "Búsqueda Pasajero Error")
@Composable
fun RouteSearchScreenErrorPassengerPreview() {
    ColectorTheme {
        RouteSearchScreen(
            onNavigateForDriverSetup = {},
            onNavigateToPassengerRouteMap = {},
            onNavigateUp = {},
            currentUserRole = UserRole.PASSENGER
        )
    }
}
