/*
 * Shows the driver's online status with a switch, and makes going online depend on the fine
 * location permission. The status, the update progress and the error message come from
 * AuthViewModel flows collected as Compose state. The screen loads the initial status once and
 * writes changes back through updateDriverOnlineStatus. A flag raised before a permission request
 * lets an effect keyed on the permission status finish the request: a grant sets ONLINE, a blocked
 * denial opens a settings dialog, and any other denial shows a snackbar. Three MutableState
 * holders are handed to the callback classes as holders, not as values.
 */
package el.colector.ui.driver

import android.Manifest
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionStatus
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import el.colector.model.DriverStatus
import el.colector.ui.auth.AuthViewModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalPermissionsApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PrivateDriverDashboardScreen(
    authViewModel: AuthViewModel = hiltViewModel(),
    onNavigateBack: () -> Unit
) {
    // Used only by OpenAppSettings, which needs a Context rather than composable state.
    val context = LocalContext.current
    // Remembered so the Scaffold's SnackbarHost and the permission effect use the same host across
    // recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composition, so a snackbar still showing is cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()

    // Each flow emission triggers a recomposition, so the label, the switch and the progress
    // indicator always follow the ViewModel's current values.
    val driverStatusFromAuth by authViewModel.driverStatus.collectAsState()
    val isUpdatingStatus by authViewModel.isUpdatingDriverStatus.collectAsState()
    val statusUpdateError by authViewModel.driverStatusUpdateError.collectAsState()

    // Its status changes when the user answers the system dialog, which restarts the keyed effect
    // below.
    val fineLocationPermissionState = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)

    // The states are kept as values so the callback classes below can share them.
    val triedToSetOnlineAfterPermissionRequestState = remember { mutableStateOf(false) }
    // Reads and writes through the delegate go to the same holder that the callback classes
    // receive, so both sides see one value.
    var triedToSetOnlineAfterPermissionRequest by triedToSetOnlineAfterPermissionRequestState
    val showPermissionRationaleDialogState = remember { mutableStateOf(false) }
    val showPermissionRationaleDialog by showPermissionRationaleDialogState
    val showSettingsRedirectDialogState = remember { mutableStateOf(false) }
    var showSettingsRedirectDialog by showSettingsRedirectDialogState


    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        authViewModel.loadDriverInitialStatus()
        Log.d("DriverDashboard", "LaunchedEffect: loadDriverInitialStatus llamado.")
    }

    // Reacts to the permission result only after the user tried to go online
    // Keyed on the status alone: the answer to a request changes it, while setting the flag must
    // not run this before the answer arrives, with the status from before the request.
    LaunchedEffect(fineLocationPermissionState.status) {
        // Reads the flag at the moment the status changes; if no request was started from the
        // switch or dialog, a status change such as returning from settings does nothing here.
        if (triedToSetOnlineAfterPermissionRequest) {
            when (val currentStatus = fineLocationPermissionState.status) {
                is PermissionStatus.Granted -> {
                    Log.d("DriverDashboard", "Permiso FINE_LOCATION concedido DESPUÉS de la solicitud. Actualizando a ONLINE.")
                    authViewModel.updateDriverOnlineStatus(DriverStatus.ONLINE)
                    // Clearing the flag stops a later status change from setting ONLINE a second
                    // time.
                    triedToSetOnlineAfterPermissionRequest = false
                }
                is PermissionStatus.Denied -> {
                    // A denial with no rationale after an actual request means the system will no
                    // longer show its dialog, so only the app settings can grant the permission.
                    if (!currentStatus.isGranted && !currentStatus.shouldShowRationale) {
                        Log.d("DriverDashboard", "Permiso FINE_LOCATION denegado permanentemente o bloqueado.")
                        showSettingsRedirectDialog = true
                        triedToSetOnlineAfterPermissionRequest = false
                    } else if(!currentStatus.isGranted && currentStatus.shouldShowRationale){
                        Log.d("DriverDashboard", "Permiso FINE_LOCATION denegado (se mostrará rationale la próxima vez).")
                        // showSnackbar suspends until dismissed, so it runs in the screen's scope
                        // to stay on screen.
                        coroutineScope.launch { showLocationPrecisionSnackbar(snackbarHostState) }
                        // Cleared in every handled branch, so each request is acted on once.
                        triedToSetOnlineAfterPermissionRequest = false
                    }
                }
            }
        }
    }


    // LOADING and OFFLINE both leave the switch unchecked; only ONLINE checks it.
    val isCheckedForSwitch = driverStatusFromAuth == DriverStatus.ONLINE
    // Any other constant is shown as its lowercased name with the first letter capitalised, so a
    // name like AWAY becomes Away.
    val driverStatusString = when (driverStatusFromAuth) {
        DriverStatus.ONLINE -> "Online"
        DriverStatus.OFFLINE -> "Desconectado"
        DriverStatus.LOADING -> "Cargando..."
        else -> driverStatusFromAuth.name.lowercase().replaceFirstChar { it.titlecase() }
    }

    // Runs on every recomposition, so it logs each state change that reaches the screen.
    Log.d("DriverDashboard", "Recomposición. driverStatusFromAuth: $driverStatusFromAuth, isCheckedForSwitch: $isCheckedForSwitch, isUpdatingStatus: $isUpdatingStatus, FineLocationGranted: ${fineLocationPermissionState.status.isGranted}")

    Scaffold(
        topBar = { TopAppBar(title = { Text("Panel del Conductor") }) },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Bienvenido, Conductor!",
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "Estado: $driverStatusString",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Both conditions must hold, so an update made while a known status is shown shows no
            // spinner; only the disabled switch reflects it.
            if (isUpdatingStatus && driverStatusFromAuth == DriverStatus.LOADING) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Disabled while an update runs, which blocks a second toggle before the first one
            // finishes.
            Switch(
                checked = isCheckedForSwitch,
                // Going online needs the fine location permission first; going offline needs none.
                onCheckedChange = DriverOnlineSwitchListener(
                    fineLocationPermissionState,
                    authViewModel,
                    showPermissionRationaleDialogState,
                    triedToSetOnlineAfterPermissionRequestState
                ),
                enabled = !isUpdatingStatus
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Appears only while the ViewModel holds a non-null message.
            statusUpdateError?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // The retry reloads the initial status instead of repeating the failed update.
                Button(
                    onClick = { authViewModel.loadDriverInitialStatus() },
                    modifier = Modifier.padding(top = 4.dp)
                ) {
                    Text("Reintentar")
                }
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Shown only while the driver is OFFLINE without the permission; during LOADING or
            // ONLINE the button stays hidden.
            if (!fineLocationPermissionState.status.isGranted && driverStatusFromAuth == DriverStatus.OFFLINE) {
                Button(
                    onClick = RequestFineLocationPermission(fineLocationPermissionState, showPermissionRationaleDialogState)
                ) {
                    Text("Permitir ubicación para ONLINE")
                }
                Text(
                    text = "Se requiere permiso de ubicación precisa para estar 'Online'.",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(16.dp))
            }


            // Weight takes the remaining height, which pins the back button to the bottom of the
            // column.
            Spacer(modifier = Modifier.weight(1f))

            // Requests OFFLINE and then navigates back at once, without waiting for the update to
            // finish or fail.
            Button(
                onClick = {
                    authViewModel.updateDriverOnlineStatus(DriverStatus.OFFLINE)
                    onNavigateBack()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Volver")
            }
        }
    }

    // This composable never writes the flag itself; it can only be raised through the holder
    // passed to the switch listener and the permission button.
    if (showPermissionRationaleDialog) {
        AlertDialog(
            onDismissRequest = DismissPermissionRationale(showPermissionRationaleDialogState),
            confirmButton = {
                TextButton(
                    onClick = DismissRationaleAndRequestPermission(
                        fineLocationPermissionState,
                        showPermissionRationaleDialogState,
                        triedToSetOnlineAfterPermissionRequestState
                    )
                ) {
                    Text("Continuar")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = DismissPermissionRationale(showPermissionRationaleDialogState)
                ) {
                    Text("Ahora no")
                }
            },
            title = { Text("Permiso de ubicación requerido") },
            text = { Text("Necesitamos acceder a tu ubicación precisa para que puedas estar 'Online'.") }
        )
    }

    // Raised by the permission effect after a blocked denial; both dialog actions receive the
    // holder so they can close it.
    if (showSettingsRedirectDialog) {
        AlertDialog(
            onDismissRequest = HideSettingsRedirectDialog(showSettingsRedirectDialogState),
            confirmButton = {
                TextButton(
                    onClick = OpenAppSettings(context, showSettingsRedirectDialogState)
                ) {
                    Text("Abrir Configuración")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = HideSettingsRedirectDialog(showSettingsRedirectDialogState)
                ) {
                    Text("Cancelar")
                }
            },
            title = { Text("Permiso denegado") },
            text = { Text("El permiso de ubicación está bloqueado. Actívalo desde la configuración de la aplicación.") }
        )
    }
}
