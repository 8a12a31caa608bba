/*
 * Shows a heading, a note that location access can be allowed later from the map, and either a
 * spinner or a continue button depending on isLoading. The screen requests no permission and reads
 * no location itself. It only signals completion through onLocationSet.
 */
package el.colector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Last onboarding step of a passenger: the map will start at his current location, which the main
 * map asks for; confirming calls onLocationSet.
 */
@Composable
fun InitialLocationSetupScreen(
    onLocationSet: () -> Unit,
    isLoading: Boolean
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text("Tu ubicación", style = MaterialTheme.typography.headlineMedium)
        Text(
            "El mapa se abrirá en tu ubicación actual. Podrás permitir el acceso a la ubicación desde el mapa.",
            textAlign = TextAlign.Center
        )
        // While isLoading is true the button is replaced by the spinner, so onLocationSet cannot
        // be clicked again until the caller clears the flag.
        if (isLoading) {
            CircularProgressIndicator()
        } else {
            // onLocationSet is used directly as the click handler with no argument, since this
            // screen collects nothing.
            Button(onClick = onLocationSet, modifier = Modifier.fillMaxWidth()) {
                Text("Continuar al mapa")
            }
        }
    }
}
