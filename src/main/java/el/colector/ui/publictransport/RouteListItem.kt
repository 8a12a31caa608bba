package el.colector.ui.publictransport

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import el.colector.model.RouteInfo

/**
 * One route as a tappable card. The caller receives only the route id, so any further data must be
 * looked up from it.
 */
@Composable
fun RouteListItem(
    route: RouteInfo,
    onItemClick: (String) -> Unit // Pasa el ID de la ruta al hacer clic
) {
    // Clickable is on the card's own modifier, so a tap anywhere on the card counts.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onItemClick(route.id) }, // Hacer toda la tarjeta clicable
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Mostrar el código de la ruta. Si es nulo, muestra "S/C".
            Text(
                text = "Código: ${route.code ?: "S/C"}",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
            // Mostrar el nombre de la ruta.
            Text(
                text = "Nombre: ${route.name}",
                style = MaterialTheme.typography.bodyLarge
            )
            // Mostrar el RIF master si existe.
            route.masterRif?.let {
                // Drawn only when masterRif is non-null, so cards without it are one line shorter.
                Text(
                    text = "RIF Master: $it",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
