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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * First choice after registration: passenger or driver. The choice goes to onRoleSelected as
 * "Pasajero" or "Conductor".
 */
@Composable
fun RoleSelectionScreen(onRoleSelected: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text("¿Cómo usarás El Colector?", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Button(onClick = { onRoleSelected("Pasajero") }, modifier = Modifier.fillMaxWidth()) {
            Text("Pasajero")
        }
        OutlinedButton(onClick = { onRoleSelected("Conductor") }, modifier = Modifier.fillMaxWidth()) {
            Text("Conductor")
        }
    }
}
