/*
 * Collects six required passenger profile text fields, checks that none is blank, and hands them
 * to the caller as a map. Each field's text and a single error message live in local Compose
 * state, and typing in any field updates its value and clears the error. Pressing the button
 * either sets the error, which outlines every field that is still blank, or builds the map and
 * calls onSetupComplete. The caller drives isLoading, which disables the button and swaps its
 * label for a spinner while saving. Two previews render both states.
 */
package el.colector.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import el.colector.ui.theme.ColectorTheme

/**
 * Nothing is saved here, and onSetupComplete receives only values that passed the blank check.
 * isLoading is read on each recomposition, so the caller must set it back to false after a failed
 * save, or the button stays disabled.
 */
@Composable
fun PassengerProfileSetupScreen(
    onSetupComplete: (profileData: Map<String, Any>) -> Unit,
    isLoading: Boolean
) {
    // Values are held with remember, so they survive recomposition but reset if this composable
    // leaves the composition or the activity is recreated.
    var nombreCompleto by remember { mutableStateOf("") }
    var nombreUsuario by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var ciudad by remember { mutableStateOf("") }
    var zona by remember { mutableStateOf("") }
    var numeroCedula by remember { mutableStateOf("") }
    // Null means no error is shown. A non-null value shows the message above the button and turns
    // on isError for whichever fields are blank at that moment.
    var errorMensaje by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Completa tu Perfil de Pasajero",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // Highlighting follows the shared message. After a failed submit, a field holding "  " is
        // outlined because isBlank treats whitespace as empty. Typing into any field resets
        // errorMensaje to null, so every highlight clears at once, even on fields that are still
        // blank.
        OutlinedTextField(
            value = nombreCompleto,
            onValueChange = { nombreCompleto = it; errorMensaje = null },
            label = { Text("Nombre Completo*") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = errorMensaje != null && nombreCompleto.isBlank()
        )

        OutlinedTextField(
            value = nombreUsuario,
            onValueChange = { nombreUsuario = it; errorMensaje = null },
            label = { Text("Nombre de Usuario*") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = errorMensaje != null && nombreUsuario.isBlank()
        )

        // KeyboardType.Phone only picks the soft keyboard, so letters typed on a hardware keyboard
        // or pasted in still reach telefono unchecked.
        OutlinedTextField(
            value = telefono,
            onValueChange = { telefono = it; errorMensaje = null },
            label = { Text("Teléfono*") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            isError = errorMensaje != null && telefono.isBlank()
        )

        OutlinedTextField(
            value = ciudad,
            onValueChange = { ciudad = it; errorMensaje = null },
            label = { Text("Ciudad*") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = errorMensaje != null && ciudad.isBlank()
        )

        OutlinedTextField(
            value = zona,
            onValueChange = { zona = it; errorMensaje = null },
            label = { Text("Zona/Barrio*") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = errorMensaje != null && zona.isBlank()
        )

        // As with the phone field, Number only selects the keyboard and does not restrict what
        // numeroCedula accepts.
        OutlinedTextField(
            value = numeroCedula,
            onValueChange = { numeroCedula = it; errorMensaje = null },
            label = { Text("Número de Cédula*") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            isError = errorMensaje != null && numeroCedula.isBlank()
        )

// Placeholder for photo uploads
        Spacer(Modifier.height(16.dp))
        Text("Carga de imágenes (próximamente):", style = MaterialTheme.typography.titleSmall)
        Text(" - Foto de Cédula")
        Text(" - Foto de Perfil")

        Spacer(Modifier.height(16.dp))

        // Shown only while errorMensaje is non-null, directly above the button.
        errorMensaje?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Validation runs only here, at click time. If any of the six values is blank, for example
        // ciudad = " ", the click sets the message and returns early without calling
        // onSetupComplete. Otherwise the values are passed as typed, surrounding spaces included,
        // under six fixed keys that the caller must read by name.
        Button(
            onClick = {
                if (nombreCompleto.isBlank() || nombreUsuario.isBlank() || telefono.isBlank() ||
                    ciudad.isBlank() || zona.isBlank() || numeroCedula.isBlank()
                ) {
                    errorMensaje = "Todos los campos de texto son obligatorios."
                    return@Button
                }
                errorMensaje = null
                val profileData = mutableMapOf<String, Any>(
                    "nombreCompleto" to nombreCompleto,
                    "nombreUsuario" to nombreUsuario,
                    "telefono" to telefono,
                    "ciudad" to ciudad,
                    "zona" to zona,
                    "numeroCedula" to numeroCedula,
                )
                onSetupComplete(profileData)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            enabled = !isLoading
        ) {
            // Button content is laid out in a row, so the 24 dp spinner, the 8 dp gap and the
            // label sit side by side. The button is already disabled at this point, so this
            // content is only feedback.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text("GUARDANDO...")
            } else {
                Text("GUARDAR Y CONTINUAR")
            }
        }
    }
}

/**
 * Renders the idle form with a callback that does nothing; the next preview shows the saving
 * state.
 */
@Preview(showBackground = true)
@Composable
fun PassengerProfileSetupScreenPreview() {
    ColectorTheme {
        PassengerProfileSetupScreen(onSetupComplete = { _: Map<String, Any> -> }, isLoading = false)
    }
}

@Preview(showBackground = true)
@Composable
fun PassengerProfileSetupScreenLoadingPreview() {
    ColectorTheme {
        PassengerProfileSetupScreen(onSetupComplete = { _: Map<String, Any> -> }, isLoading = true)
    }
}
