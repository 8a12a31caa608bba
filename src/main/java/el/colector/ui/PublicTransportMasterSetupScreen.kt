/*
 * Collects a route's master profile and an administrator key in a scrollable Compose form, then
 * hands both to the caller through onSetupComplete. Each field keeps its own remembered string
 * state, and a validity flag derived from those strings gates the submit button. The click handler
 * builds a map with "master_"-prefixed keys and adds the optional entries only when they are
 * non-blank. The caller does the actual save: its isLoading flag disables every input and shows a
 * spinner, while a local isSaving flag locks the form from the click until the caller raises
 * isLoading.
 */
package el.colector.ui

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import el.colector.ui.theme.ColectorTheme

/**
 * The form stores nothing itself. It passes the map and the raw key to onSetupComplete, and it
 * depends on the caller toggling isLoading to unlock the form after a submit.
 */
@Composable
fun PublicTransportMasterSetupScreen(
    onSetupComplete: (masterProfileData: Map<String, Any>, adminKey: String) -> Unit,
    isLoading: Boolean
) {
    // Read here because the Button's onClick lambda is not composable and cannot read LocalContext
    // itself. The Toast below uses this captured value.
    val context = LocalContext.current

    // These values survive recomposition but not an activity recreation, because they use remember
    // rather than rememberSaveable. A recreated screen therefore starts with an empty form.
    var routeName by remember { mutableStateOf("") }
    var routeCode by remember { mutableStateOf("") }
    var socialMediaUser by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    var rif by remember { mutableStateOf("") }
    var presidentName by remember { mutableStateOf("") }
    var presidentId by remember { mutableStateOf("") }
    var vicePresidentName by remember { mutableStateOf("") }
    var vicePresidentId by remember { mutableStateOf("") }

    // The key stays in this state and goes straight to the callback as its own argument. It is
    // never put into masterProfileData.
    var adminKeyInput by remember { mutableStateOf("") }
    // Changes only how the key is drawn, through the visualTransformation and trailing icon below.
    // The stored text is the same either way.
    var isAdminKeyVisible by remember { mutableStateOf(false) }
    // The submit path sets this; it falls back once the caller's save has ended (isLoading false
    // again), so a failed save leaves the form open to correct and retry.
    var isSaving by remember { mutableStateOf(false) } // Para deshabilitar el botón mientras se guarda
    // The effect restarts only when isLoading changes value. If the caller never moves it from
    // false to true and back, isSaving stays true after the first click and the form remains
    // locked. On first composition it simply resets isSaving, which is already false.
    LaunchedEffect(isLoading) { if (!isLoading) isSaving = false }

    // Recomputed on every recomposition, so typing in any required field enables or disables the
    // button at once. Whitespace-only text counts as blank: routeName "   " keeps the form
    // invalid. The social-media field is not part of this check.
    val isFormValid = routeName.isNotBlank() &&
            routeCode.isNotBlank() &&
            phoneNumber.isNotBlank() &&
            rif.isNotBlank() &&
            presidentName.isNotBlank() &&
            presidentId.isNotBlank() &&
            adminKeyInput.isNotBlank()
    // vicePresidentName y vicePresidentId son opcionales.

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Configuración Perfil Maestro Transporte Público",
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = routeName,
            onValueChange = { routeName = it },
            label = { Text("Nombre de la Ruta *") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )

        // Uppercased on every keystroke, so both the state and the submitted value are always
        // upper case. Typing "r12a" stores "R12A".
        OutlinedTextField(
            value = routeCode,
            onValueChange = { routeCode = it.uppercase() },
            label = { Text("Código de la Ruta *") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )

        OutlinedTextField(
            value = socialMediaUser,
            onValueChange = { socialMediaUser = it },
            label = { Text("Usuario de Red Social (Opcional)") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )

        // KeyboardType.Phone only chooses the soft keyboard. No format or length is checked, so
        // any non-blank text passes validation.
        OutlinedTextField(
            value = phoneNumber,
            onValueChange = { phoneNumber = it },
            label = { Text("Número Telefónico Movilnet *") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            singleLine = true
        )

        OutlinedTextField(
            value = rif,
            onValueChange = { rif = it },
            label = { Text("RIF de la Ruta *") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )

        Text("Datos del Presidente de la Ruta", modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = presidentName,
            onValueChange = { presidentName = it },
            label = { Text("Nombre y Apellido Presidente *") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )
        // The Number keyboard is only a hint. Pasted or non-digit text is still accepted and
        // submitted as typed.
        OutlinedTextField(
            value = presidentId,
            onValueChange = { presidentId = it },
            label = { Text("Identificación (Cédula) Presidente *") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            singleLine = true
        )

        // Both vice-president fields are left out of isFormValid, and each one is added to the map
        // independently. A name can therefore be sent without an id, or an id without a name.
        Text("Datos del Vice-Presidente de la Ruta (Opcional)", modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = vicePresidentName,
            onValueChange = { vicePresidentName = it },
            label = { Text("Nombre y Apellido Vice-Presidente") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )
        OutlinedTextField(
            value = vicePresidentId,
            onValueChange = { vicePresidentId = it },
            label = { Text("Identificación (Cédula) Vice-Presidente") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            singleLine = true
        )

        Text("Aprobación de Administrador", modifier = Modifier.padding(top = 24.dp), style = MaterialTheme.typography.titleMedium)
        // ImeAction.Done has no keyboardActions attached, so pressing Done on the keyboard does
        // not submit. Only the button calls onSetupComplete.
        OutlinedTextField(
            value = adminKeyInput,
            onValueChange = { adminKeyInput = it },
            label = { Text("Clave de Administrador para Aprobar *") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !isSaving,
            trailingIcon = {
                val image = if (isAdminKeyVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff
                val description = if (isAdminKeyVisible) "Ocultar clave" else "Mostrar clave"
                IconButton(onClick = { isAdminKeyVisible = !isAdminKeyVisible }) {
                    Icon(imageVector = image, contentDescription = description)
                }
            },
            visualTransformation = if (isAdminKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            singleLine = true
        )

        Spacer(Modifier.height(16.dp))

        Button(
            onClick = {
                if (isFormValid) {
                    isSaving = true // Para mostrar el indicador y deshabilitar el botón
                    // Mutable so the optional keys can be appended below. Required values go in
                    // exactly as typed, untrimmed, so " Ruta 1 " keeps its spaces.
                    val masterProfileData = mutableMapOf<String, Any>(
                        "master_routeName" to routeName,
                        "master_routeCode" to routeCode,
                        "master_phoneNumber" to phoneNumber,
                        "master_rif" to rif,
                        "master_presidentName" to presidentName,
                        "master_presidentId" to presidentId
                    )
                    // Blank optional fields are left out of the map entirely instead of being
                    // stored as empty strings. The receiver sees an absent key when the user left
                    // a field empty.
                    if (socialMediaUser.isNotBlank()) {
                        masterProfileData["master_socialMediaUser"] = socialMediaUser
                    }
                    if (vicePresidentName.isNotBlank()) {
                        masterProfileData["master_vicePresidentName"] = vicePresidentName
                    }
                    if (vicePresidentId.isNotBlank()) {
                        masterProfileData["master_vicePresidentId"] = vicePresidentId
                    }
                    // Every map entry is logged at debug level, including the phone number and
                    // ids. The key itself is written as a fixed mask, never its value.
                    Log.d("MasterSetupScreen", "Datos del perfil Master a enviar: $masterProfileData")
                    Log.d("MasterSetupScreen", "Clave Admin a enviar: ****")
                    // Runs synchronously within the click. Because isSaving is already true, the
                    // inputs and button are disabled on the next recomposition, even before the
                    // caller raises isLoading.
                    onSetupComplete(masterProfileData, adminKeyInput)
                } else {
                    Toast.makeText(context, "Por favor, complete todos los campos requeridos, incluyendo la Clave de Administrador y el Código de Ruta.", Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = isFormValid && !isLoading && !isSaving // Deshabilitar si isSaving también es true
        ) {
            if (isLoading || isSaving) { // Mostrar indicador si isLoading o isSaving es true
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onPrimary)
            } else {
                Text("Finalizar Configuración y Aprobar")
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PublicTransportMasterSetupScreenPreview() {
    // Uses a no-op callback and isLoading false, so the preview shows the empty form with the
    // button disabled, since every required field is blank.
    ColectorTheme {
        PublicTransportMasterSetupScreen(
            onSetupComplete = { _, _ -> /* Preview no hace nada */ },
            isLoading = false
        )
    }
}
