/*
 * Shows a centred heading and two full-width buttons. The filled button reports "privado" and the
 * outlined one "publico" through the single onDriverTypeSelected callback. The screen keeps no
 * state of its own, so everything after the choice is up to the caller.
 */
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
 * A driver picks private (own car or motorcycle) or public transport; the choice goes to
 * onDriverTypeSelected as "privado" or "publico".
 */
@Composable
fun DriverTypeSelectionScreen(onDriverTypeSelected: (String) -> Unit) {
    // The 16 dp spacing anchored with CenterVertically keeps the heading and both buttons together
    // in the middle of the screen, inside 24 dp of padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text("¿Qué tipo de conductor eres?", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        // The string passed here is the screen's whole result; changing either literal changes
        // what every handler of onDriverTypeSelected receives.
        Button(onClick = { onDriverTypeSelected("privado") }, modifier = Modifier.fillMaxWidth()) {
            Text("Conductor privado (carro o moto)")
        }
        // The outlined style sets public transport apart from the filled private button, but both
        // report through the same callback.
        OutlinedButton(onClick = { onDriverTypeSelected("publico") }, modifier = Modifier.fillMaxWidth()) {
            Text("Transporte público")
        }
    }
}
