/*
 * Builds a scrollable Compose form for a private driver's personal and vehicle details, and hands
 * the collected values to the caller only once they pass validation. Each field is a remembered
 * state variable, and the validity flags are recomputed from those variables on every
 * recomposition. Edits clean some inputs as they are typed (digits only, an uppercase plate, a
 * year of at most four digits) and clear any shown error message. The save button stays disabled
 * until the form is valid and while isLoading is true, so the caller controls the saving phase
 * through that flag. Two previews render the idle and loading states.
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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import el.colector.model.PrivateVehicleType
import el.colector.ui.theme.ColectorTheme
import java.util.Locale

/**
 * Collects the personal and vehicle data for a private driver. When saved, it passes
 * onSetupComplete a map with String values under the user profile's keys: nombreCompleto,
 * nombreUsuario, phoneNumber, numeroCedula, ciudad, zona, vehicleBrand, vehicleModel, vehiclePlate, vehicleColor and
 * vehicleYear, plus privateVehicleType as the enum name. Field values are held with remember, so
 * they last across recompositions but not when the activity is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivateDriverSetupScreen(
    onSetupComplete: (driverProfileData: Map<String, Any>) -> Unit,
    isLoading: Boolean
) {
    // --- ESTADOS ---
    // Personal Info
    var nombreCompleto by remember { mutableStateOf("") }
    // Each field owns its own state, so typing in one field recomposes the form but never changes
    // another field's value.
    var nombreUsuario by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var numeroCedula by remember { mutableStateOf("") }
    var ciudad by remember { mutableStateOf("") }
    var zonaOperativa by remember { mutableStateOf("") }

    // Vehicle Info
    var selectedVehicleType by remember { mutableStateOf<PrivateVehicleType?>(null) }
    var vehicleTypeExpanded by remember { mutableStateOf(false) }
    // values() returns a new array on every call, so remember keeps a single array for the
    // dropdown across recompositions.
    val vehicleTypes = remember { PrivateVehicleType.values() }
    var vehicleBrand by remember { mutableStateOf("") }
    var vehicleModel by remember { mutableStateOf("") }
    var vehiclePlate by remember { mutableStateOf("") }
    var vehicleColor by remember { mutableStateOf("") }
    var vehicleYear by remember { mutableStateOf("") }

    // Null means no error is shown. Every isError flag below requires it to be non-null, so
    // clearing it on any edit removes all red highlights at once.
    var errorMensaje by remember { mutableStateOf<String?>(null) }

    // These flags are plain vals, not remembered state. They are recomputed whenever a field they
    // read changes, so the button's enabled state tracks the form with no extra bookkeeping.
    val isPersonalInfoValid = nombreCompleto.isNotBlank() &&
            nombreUsuario.isNotBlank() &&
            telefono.isNotBlank() &&
            numeroCedula.isNotBlank() &&
            ciudad.isNotBlank() &&
            zonaOperativa.isNotBlank()

    // The year check accepts exactly four digits. For example, "2022" and "0000" pass, while "202"
    // fails on length. The field's input filter already strips non-digits.
    val isVehicleInfoValid = selectedVehicleType != null &&
            vehicleBrand.isNotBlank() &&
            vehicleModel.isNotBlank() &&
            vehiclePlate.isNotBlank() &&
            vehicleColor.isNotBlank() &&
            vehicleYear.isNotBlank() && vehicleYear.length == 4 && vehicleYear.all { it.isDigit() }

    // This combined flag only gates the button's enabled state; the click handler runs its own
    // checks before building the map.
    val isFormValid = isPersonalInfoValid && isVehicleInfoValid

    // fillMaxSize comes before verticalScroll so the column takes the screen and scrolls inside
    // it. The padding comes after, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Completa tu Perfil de Conductor Privado", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(bottom = 16.dp))

        // --- SECCIÓN 1: INFORMACIÓN PERSONAL ---
        Text("Información Personal", style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            value = nombreCompleto, onValueChange = { nombreCompleto = it; errorMensaje = null },
            label = { Text("Nombre Completo") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && nombreCompleto.isBlank()
        )
        OutlinedTextField(
            value = nombreUsuario, onValueChange = { nombreUsuario = it; errorMensaje = null },
            label = { Text("Nombre de Usuario") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && nombreUsuario.isBlank()
        )
        // The field keeps only digits, so pasting "099-123 4567" stores "0991234567". The phone
        // keyboard is only a hint and does not replace this filter.
        OutlinedTextField(
            value = telefono, onValueChange = { telefono = it.filter { char -> char.isDigit() }; errorMensaje = null },
            label = { Text("Número de Teléfono") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && telefono.isBlank(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        // Non-digits are stripped here as well, but isError is fixed to false, so this field is
        // never highlighted.
        OutlinedTextField(
            value = numeroCedula, onValueChange = { numeroCedula = it.filter { char -> char.isDigit() }; errorMensaje = null },
            label = { Text("Número de Cédula") }, modifier = Modifier.fillMaxWidth(),
            isError = false,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        OutlinedTextField(
            value = ciudad, onValueChange = { ciudad = it; errorMensaje = null },
            label = { Text("Ciudad") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && ciudad.isBlank(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words)
        )
        OutlinedTextField(
            value = zonaOperativa, onValueChange = { zonaOperativa = it; errorMensaje = null },
            label = { Text("Zona Operativa Principal") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && zonaOperativa.isBlank(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
        )

        Spacer(Modifier.height(16.dp))

        // --- SECCIÓN 2: INFORMACIÓN DEL VEHÍCULO ---
        Text("Información del Vehículo", style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth())

        // onExpandedChange flips the current flag rather than using the value passed in, so each
        // tap on the anchor opens or closes the menu.
        ExposedDropdownMenuBox(
            expanded = vehicleTypeExpanded,
            onExpandedChange = { vehicleTypeExpanded = !vehicleTypeExpanded },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The field is read-only, so the only way to set a type is the menu. menuAnchor lets
            // the box position the menu under this field and open it when the field is tapped.
            OutlinedTextField(
                value = selectedVehicleType?.displayName ?: "Selecciona Tipo de Vehículo",
                onValueChange = {},
                readOnly = true,
                label = { Text("Tipo de Vehículo") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = vehicleTypeExpanded) },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                isError = errorMensaje != null && selectedVehicleType == null
            )
            // Tapping outside the menu closes it without changing the selection.
            ExposedDropdownMenu(expanded = vehicleTypeExpanded, onDismissRequest = { vehicleTypeExpanded = false }) {
                // The menu lists every enum constant in declaration order and shows displayName,
                // while the saved map later uses the constant's name.
                vehicleTypes.forEach { type ->
                    DropdownMenuItem(text = { Text(type.displayName) }, onClick = { selectedVehicleType = type; vehicleTypeExpanded = false; errorMensaje = null })
                }
            }
        }

        OutlinedTextField(
            value = vehicleBrand, onValueChange = { vehicleBrand = it; errorMensaje = null },
            label = { Text("Marca del Vehículo") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && vehicleBrand.isBlank(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words)
        )
        OutlinedTextField(
            value = vehicleModel, onValueChange = { vehicleModel = it; errorMensaje = null },
            label = { Text("Modelo del Vehículo") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && vehicleModel.isBlank(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words)
        )
        // Input is uppercased with Locale.ROOT so the result does not depend on the device
        // language, and all whitespace is removed. For example, "abc 123" is stored as "ABC123".
        OutlinedTextField(
            value = vehiclePlate, onValueChange = { vehiclePlate = it.uppercase(Locale.ROOT).filter { char -> !char.isWhitespace() }; errorMensaje = null },
            label = { Text("Placa del Vehículo") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && vehiclePlate.isBlank(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
        )
        OutlinedTextField(
            value = vehicleColor, onValueChange = { vehicleColor = it; errorMensaje = null },
            label = { Text("Color Principal del Vehículo") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && vehicleColor.isBlank(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words)
        )
        // The field drops non-digits and then rejects any result longer than four characters,
        // leaving the old value in place. For example, typing a fifth digit after "2022" keeps
        // "2022". The error is cleared even when the edit is rejected.
        OutlinedTextField(
            value = vehicleYear, onValueChange = { val filtered = it.filter { c -> c.isDigit() }; if (filtered.length <= 4) vehicleYear = filtered; errorMensaje = null },
            label = { Text("Año del Vehículo (Ej. 2022)") }, modifier = Modifier.fillMaxWidth(),
            isError = errorMensaje != null && (vehicleYear.isBlank() || vehicleYear.length != 4),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        Spacer(Modifier.height(16.dp))

        // --- Sección de Carga de Imágenes (Placeholder) ---
        Text("Carga de imágenes (próximamente):", style = MaterialTheme.typography.titleSmall)
        // These lines are display text only. No image is picked here or added to the map passed to
        // onSetupComplete.
        Text(" - Foto de Licencia de Conducir (Obligatoria)")
        Text(" - Foto del Conductor (Selfie con Cédula) (Obligatoria)")
        Text(" - Foto de Matrícula del Vehículo (Obligatoria)")

        Spacer(Modifier.height(16.dp))

        // --- Botón de Guardar y Mensaje de Error ---
        errorMensaje?.let { mensaje ->
            Text(mensaje, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp), style = MaterialTheme.typography.bodySmall)
        }
        // On click, a failed check sets a message and returns before onSetupComplete runs. A
        // message set this way stays until the next edit clears it.
        Button(
            onClick = {
                // Re-validación final antes de llamar al callback
                val currentPersonalInfoValid = nombreCompleto.isNotBlank() && nombreUsuario.isNotBlank() && telefono.isNotBlank() && ciudad.isNotBlank() && zonaOperativa.isNotBlank()
                val currentVehicleInfoValid = selectedVehicleType != null && vehicleBrand.isNotBlank() && vehicleModel.isNotBlank() && vehiclePlate.isNotBlank() && vehicleColor.isNotBlank() && vehicleYear.isNotBlank() && vehicleYear.length == 4 && vehicleYear.all { it.isDigit() }

                if (!currentPersonalInfoValid) { errorMensaje = "Completa todos los campos de información personal."; return@Button }
                if (!currentVehicleInfoValid) { errorMensaje = "Completa todos los campos de información del vehículo (incluyendo año de 4 dígitos)."; return@Button }

                errorMensaje = null
                val driverProfileData = mutableMapOf<String, Any>(
                    "nombreCompleto" to nombreCompleto,
                    "nombreUsuario" to nombreUsuario,
                    "phoneNumber" to telefono,
                    "numeroCedula" to numeroCedula,
                    "ciudad" to ciudad,
                    "zona" to zonaOperativa,
                    "vehicleBrand" to vehicleBrand,
                    "vehicleModel" to vehicleModel,
                    "vehiclePlate" to vehiclePlate,
                    "vehicleColor" to vehicleColor,
                    "vehicleYear" to vehicleYear
                )
                selectedVehicleType?.let { type -> driverProfileData["privateVehicleType"] = type.name }
                onSetupComplete(driverProfileData)
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 0.dp),
            enabled = isFormValid && !isLoading
        ) {
            // While isLoading is true the button is disabled, which blocks repeated saves. The
            // spinner uses onPrimary so it stays visible on the button's background.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
                Text("GUARDANDO...")
            } else { Text("GUARDAR Y CONTINUAR") }
        }
    }
}

/**
 * Renders the idle form with a no-op callback, so pressing save in the preview does nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview(showBackground = true, widthDp = 380, name = "Private Driver Setup Screen Preview")
@Composable
fun PrivateDriverSetupScreenPreview() {
    ColectorTheme {
        PrivateDriverSetupScreen(onSetupComplete = {}, isLoading = false)
    }
}

/**
 * Passes isLoading = true to show the disabled button with its spinner and "GUARDANDO..." label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview(showBackground = true, name = "Private Driver Setup Screen Loading Preview")
@Composable
fun PrivateDriverSetupScreenLoadingPreview() {
    ColectorTheme {
        PrivateDriverSetupScreen(onSetupComplete = {}, isLoading = true)
    }
}
