package el.colector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A public-transport driver is either his route's master or a driver associated to a route; the
 * choice goes to onRoleSelected as "MASTER" or "ASSOCIATE".
 */
@Composable
fun PublicDriverRoleSelectionScreen(
    onRoleSelected: (String) -> Unit,
    onNavigateBack: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text("Transporte público", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Button(onClick = { onRoleSelected("MASTER") }, modifier = Modifier.fillMaxWidth()) {
            Text("Soy Master de una ruta")
        }
        OutlinedButton(onClick = { onRoleSelected("ASSOCIATE") }, modifier = Modifier.fillMaxWidth()) {
            Text("Soy conductor asociado a una ruta")
        }
        TextButton(onClick = onNavigateBack) { Text("Volver") }
    }
}
