/*
 * Draws a card listing the nearby ride requests held in DriverRideConsoleViewModel's uiState. It
 * shows a progress bar while a search runs and an error line when one is set. The card only reads
 * state; choosing a request passes its id to the caller.
 */
package el.colector.ui.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Las solicitudes pendientes cercanas del tipo de vehículo del conductor, mientras está en línea.
 * Tocar una abre su detalle.
 */
@Composable
fun DriverRideConsole(
    viewModel: DriverRideConsoleViewModel,
    onRequestClick: (rideRequestId: String) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Solicitudes cercanas", style = MaterialTheme.typography.titleMedium)
            // The searching, error and empty checks are independent, so the empty text can appear
            // under the progress bar during a search.
            if (uiState.isSearching) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (uiState.nearbyRequests.isEmpty()) Text("No hay solicitudes por ahora.")
            // Each entry is split into its id and its request, and only the id leaves the card on
            // a tap.
            uiState.nearbyRequests.forEach { (id, request) ->
                TextButton(onClick = { onRequestClick(id) }) {
                    Text("${request.originAddress} → ${request.destinationAddress}")
                }
            }
        }
    }
}
