/*
 * Lets the user report an incident from a dialog. A grid of chips offers every IncidentType.
 * Tapping one fetches the device's last known location and stores the type and location pair,
 * which opens a second dialog that asks the user to confirm the report. The view model's uiState
 * drives the rest: Loading shows a spinner, and Success or Error shows a snackbar inside the
 * dialog and then resets the state. After a Success snackbar, the whole dialog closes.
 */
package el.colector.features.incident_reporting

import android.location.Location
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.firebase.firestore.GeoPoint
import el.colector.model.IncidentType
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun IncidentReportDialog(
    fusedLocationClient: FusedLocationProviderClient,
    onDismiss: () -> Unit,
    viewModel: IncidentReportingViewModel = hiltViewModel()
) {
    // --- Estados ---
    val confirmationState = remember { mutableStateOf<Pair<IncidentType, GeoPoint>?>(null) }
    // The delegated var reads and writes the same holder as confirmationState. The holder itself
    // is kept so it can be passed to the confirm and cancel actions, which then share this state.
    var confirmationData by confirmationState
    // Each new emission from the view model recomposes the dialog and restarts the effect below,
    // because that effect is keyed on this value.
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope lives as long as the dialog stays in composition. Work launched here is therefore
    // not cancelled when the LaunchedEffect restarts on a new uiState.
    val coroutineScope = rememberCoroutineScope() // Para lanzar coroutines desde eventos UI

    // --- Efecto para Snackbar (a través de función externa) ---
    LaunchedEffect(uiState) {
        // The when subject is bound to a local val so that the smart cast to Success or Error can
        // reach the message property.
        when (val state = uiState) {
            is IncidentReportUiState.Success -> {
                // The snackbar runs in the remembered scope, not in the effect's own coroutine. If
                // resetUiState changes uiState, the effect restarts and cancels its own coroutine,
                // but this snackbar keeps showing.
                coroutineScope.launch { // Llama a la función de snackbar en un scope
                    showSuccessSnackbar(snackbarHostState, state)
                    // This runs only after showSnackbar returns, once the snackbar is dismissed or
                    // times out. The user therefore sees the message before the dialog closes.
                    onDismiss() // Cierra el diálogo tras mostrar el éxito
                }
                // This call runs as soon as launch returns, while the snackbar is still on screen,
                // because launch does not wait for its block.
                viewModel.resetUiState()
            }
            is IncidentReportUiState.Error -> {
                coroutineScope.launch { // Llama a la función de snackbar en un scope
                    showErrorSnackbar(snackbarHostState, state)
                }
                viewModel.resetUiState()
            }
            else -> { /* Idle, Loading no necesitan Snackbar aquí */ }
        }
    }

    // --- Diseño del Diálogo ---
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        },
        title = { Text("Reportar Incidente") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Selecciona el tipo de incidente:", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))

                // --- Grilla de Selección ---
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 80.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 300.dp),
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The chips follow the declaration order of the enum constants, and the
                    // adaptive grid fits as many columns of at least 80dp as the width allows.
                    items(IncidentType.values()) { type ->
                        IncidentTypeChip(
                            incidentType = type,
                            onClick = {
                                // Obtiene la ubicación y pide confirmación antes de reportar
                                coroutineScope.launch {
                                    // Each tap starts its own coroutine. If the user taps several
                                    // chips quickly, the last lookup to finish decides which type
                                    // is held for confirmation.
                                    val location = getLastKnownLocation(fusedLocationClient)
                                    if (location != null) {
                                        // Setting a non-null pair makes the confirmation dialog
                                        // below appear on the next recomposition. For example, a
                                        // tap on a type at latitude 10.0 and longitude -70.0
                                        // stores that type paired with GeoPoint(10.0, -70.0).
                                        confirmationData = type to location
                                    } else {
                                        // A null result covers both a missing cached fix and a
                                        // failed lookup. In either case the report flow stops here
                                        // and nothing is stored for confirmation.
                                        snackbarHostState.showSnackbar("No se pudo obtener la ubicación actual.")
                                    }
                                }
                            }
                        )
                    }
                }
                // --- Indicador de Carga ---
                if (uiState is IncidentReportUiState.Loading) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CircularProgressIndicator()
                }
                // --- SnackbarHost ---
                SnackbarHost(hostState = snackbarHostState)
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface
    )

    // --- Diálogo de Confirmación ---
    confirmationData?.let { (incidentToConfirm, reportLocation) ->
        AlertDialog(
            onDismissRequest = ClearConfirmationAction(confirmationState),
            title = { Text("Confirmar Reporte") },
            text = { Text("\u00bfConfirmas reportar '${incidentToConfirm.displayName}' en tu ubicación actual?") },
            confirmButton = {
                Button(onClick = ConfirmReportAction(viewModel, incidentToConfirm, reportLocation, confirmationState)) { Text("Confirmar") }
            },
            dismissButton = {
                OutlinedButton(onClick = ClearConfirmationAction(confirmationState)) { Text("Cancelar") }
            }
        )
    }
}

// --- Composable para el chip de tipo de incidente ---
@Composable
fun IncidentTypeChip(
    incidentType: IncidentType,
    onClick: () -> Unit
) {
    // Fondo rojo claro con alpha.
    val colorFondoChip = Color(0xFFE57373).copy(alpha = 0.8f)

    // The button is sized to the intrinsic minimum height of its content, with tight padding so
    // that the icon and two text lines fit in an 80dp cell.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(IntrinsicSize.Min),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colorFondoChip,
            contentColor = Color.White
        ),
        // Borde blanco tenue.
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.5f)),
        contentPadding = PaddingValues(horizontal = 3.dp, vertical = 5.dp)
    ) {
        Column(
            modifier = Modifier.padding(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                imageVector = incidentType.icon,
                contentDescription = incidentType.displayName,
                modifier = Modifier.size(28.dp),
                tint = Color.White
            )
            Spacer(Modifier.height(3.dp))
            // The display name wraps to at most two lines and ends with an ellipsis if it is
            // longer, so every chip keeps a bounded height.
            Text(
                text = incidentType.displayName,
                style = MaterialTheme.typography.bodySmall.copy(color = Color.White), // Forzar texto blanco también
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

// --- Funciones de Snackbar ---
suspend fun showSuccessSnackbar(snackbarHostState: SnackbarHostState, state: IncidentReportUiState.Success) {
    // showSnackbar suspends until the snackbar is dismissed or times out. Callers that continue
    // after this call run only once the message is gone.
    snackbarHostState.showSnackbar(state.message)
}

suspend fun showErrorSnackbar(snackbarHostState: SnackbarHostState, state: IncidentReportUiState.Error) {
    snackbarHostState.showSnackbar(state.message)
}

// --- Función helper ---
suspend fun getLastKnownLocation(fusedLocationClient: FusedLocationProviderClient): GeoPoint? {
    var deviceLocation: Location? = null
    try {
        Log.d("GetCurrentLocation", "Intentando obtener \u00faltima ubicaci\u00f3n conocida...")
        // lastLocation gives a Task that can complete with null when no fix is cached. await
        // suspends until the task completes and throws if the task fails.
        deviceLocation = fusedLocationClient.lastLocation.await()
    } catch (e: Exception) {
        Log.e("GetCurrentLocation", "Error obteniendo lastLocation: ${e.message}", e)
    }
    // Both failure paths reach this check with a null value. Only a real fix is converted, keeping
    // its latitude and longitude as they are.
    if (deviceLocation != null) {
        Log.d("GetCurrentLocation", "\u00daltima ubicaci\u00f3n obtenida: ${deviceLocation.latitude}, ${deviceLocation.longitude}")
        return GeoPoint(deviceLocation.latitude, deviceLocation.longitude)
    }
    Log.w("GetCurrentLocation", "\u00daltima ubicaci\u00f3n conocida es null.")
    Log.w("GetCurrentLocation", "No se pudo obtener la ubicaci\u00f3n final.")
    return null
}
