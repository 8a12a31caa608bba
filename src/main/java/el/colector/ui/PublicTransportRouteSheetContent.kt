/*
 * Shows the public-transport route search: a query field whose edits go to onQueryChange, then a
 * spinner, an empty message or a list of routes. The routes shown are exactly the list passed in,
 * so the caller does all filtering by the query. Tapping an item sends its id through
 * RouteListItem to onRouteSelected, and the exit button calls onClose.
 */
package el.colector.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import el.colector.model.RouteInfo
import el.colector.ui.publictransport.RouteListItem

/**
 * The public-transport sheet of the main map: a search field over the routes, the routes found,
 * and a way out of the mode.
 */
@Composable
fun PublicTransportRouteSheetContent(
    routes: List<RouteInfo>,
    searchQuery: String,
    isLoading: Boolean,
    onQueryChange: (String) -> Unit,
    onRouteSelected: (String) -> Unit,
    onClose: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Rutas de transporte público", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onQueryChange,
            label = { Text("Buscar por nombre o código") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Loading is checked first, so old results and the empty message stay hidden until loading
        // ends.
        when {
            isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            routes.isEmpty() -> Text("No se encontraron rutas.")
            else -> LazyColumn(
                modifier = Modifier.heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps each row's identity when the list changes. LazyColumn
                // requires unique keys, so duplicate ids would fail here.
                items(routes, key = { it.id }) { route -> RouteListItem(route = route, onItemClick = onRouteSelected) }
            }
        }
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) { Text("Salir") }
    }
}
