/*
 * Shows a fixed description of the app under a top bar with a back button. It holds no state and
 * uses no view model.
 */
package el.colector.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What the app is for, in a few lines. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InformationScreen(onNavigateBack: () -> Unit) {
    // The Scaffold's padding is applied before the extra 16 dp, so the text never slides under the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Información") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The strings are inline Spanish literals, not resources, so changing a feature
            // description means editing it here. Each line is its own Text, and spacedBy puts the
            // 12 dp gap between them.
            Text("El Colector", style = MaterialTheme.typography.headlineSmall)
            Text("Encuentra las rutas de transporte público de tu ciudad y mira sus unidades en el mapa.")
            Text("Pide un viaje privado en carro o moto, y sigue su estado hasta llegar.")
            Text("Si eres conductor, conéctate para recibir solicitudes cercanas; si eres Master, administra tu ruta y sus conductores.")
            Text("Reporta incidentes en la vía y comparte con la comunidad.")
        }
    }
}
