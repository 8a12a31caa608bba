/*
 * Shows one private ride request and lets the signed-in driver accept it. RideRequestDetailScreen
 * collects the view model's UI state, the viewed request details and a loading flag. It asks for
 * the details once on entry and clears submission state when it leaves composition. It then shows
 * a spinner, the request content, or an error text. RideDetailContent lays out a scrolling header
 * and info block with an accept button under it. The button's click travels back up to the
 * screen's lambda, which checks the driver profile before calling acceptRideRequest.
 */
package el.colector.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import el.colector.MainViewModel
import el.colector.model.PrivateRideRequest

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RideRequestDetailScreen(
    navController: NavController,
    mainViewModel: MainViewModel,
    rideRequestId: String // El ID de la solicitud es obligatorio para esta pantalla
) {
    val uiState by mainViewModel.uiState.collectAsState()
    val viewedRideRequestDetails by mainViewModel.viewedRideRequestDetails.collectAsState()
    val isLoadingDetails by mainViewModel.isLoadingRideDetails().collectAsState()
    // driverProfile is read on each recomposition, so the accept lambda below checks the profile
    // as it stood when the content was last composed.
    val driverProfile = uiState.currentUser

    // Se usa LaunchedEffect para que se ejecute una vez cuando el Composable se muestra.
    LaunchedEffect(Unit) {
        Log.d("RideRequestDetail", "LaunchedEffect(Unit): Asegurando carga de detalles para $rideRequestId")
        // Keyed on Unit, this runs again only if the screen leaves and re-enters composition, not
        // when rideRequestId alone changes; the id comparison further down keeps details of a
        // different request from showing.
        mainViewModel.loadRideRequestDetails(rideRequestId)
    }

    // Limpia los datos cuando el Composable sale de la composición.
    DisposableEffect(Unit) {
        onDispose {
            // Runs when this screen leaves composition, for example after navigating back, so
            // submission state does not carry over to the next screen that reads it.
            mainViewModel.clearRideRequestSubmissionState() // Usa la función de MainViewModel
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Detalle Solicitud") },
                navigationIcon = {
                    IconButton(onClick = {
                        mainViewModel.navigateBackOrToActiveRide(navController)
                    }) {
                        // The destination is chosen by navigateBackOrToActiveRide, not by a plain
                        // popBackStack here.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
                    }
                }
            )
        }
    ) { paddingValues ->
        // Contenedor principal centrado.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // Mientras se cargan los detalles o se envía la aceptación, muestra solo el indicador.
            if (isLoadingDetails || uiState.isSubmittingRide) { // Usa isSubmittingRide del uiState
                // The spinner takes priority over both content and error; when loading and
                // submitting are both true, the label says "Aceptando..." because isSubmittingRide
                // is checked first.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    CircularProgressIndicator() // El loading.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(if(uiState.isSubmittingRide) "Aceptando..." else "Cargando...") // El texto de contexto.
                }
            } else {
                // En caso contrario, muestra el contenido o el error, junto al botón.
                if (viewedRideRequestDetails != null && viewedRideRequestDetails!!.id == rideRequestId) {
                    // Content appears only when the loaded details carry the same id as the route
                    // argument; if the view model still holds request "a" while this screen was
                    // opened for "b", the error text is shown instead.
                    val rideData = viewedRideRequestDetails!!
                    // Se delega el contenido a una función privada.
                    RideDetailContent(
                        rideRequest = rideData,
                        onAcceptClick = {
                            // --- VERIFICAR QUE EL CONDUCTOR ESTÉ EN LÍNEA ---
                            if (driverProfile != null && !driverProfile.isOnline) {
                                // A known profile that is offline stops here. A null profile
                                // passes this check and is caught by the next one. Neither case
                                // shows feedback on screen, only a log entry. When both checks
                                // pass, the request is re-read from the current state value rather
                                // than from rideData.
                                Log.w("RideDetailScreen", "Intento de aceptar viaje por driver inactivo.")
                                return@RideDetailContent // Detener la ejecución del lambda
                            }
                            if (driverProfile == null) {
                                Log.e("RideDetailScreen", "Perfil del driver no cargado al intentar aceptar viaje.")
                                return@RideDetailContent
                            }
                            viewedRideRequestDetails?.let { request ->
                                mainViewModel.acceptRideRequest(request)
                            }
                        }
                    )
                } else {
                    // Si no cargó o no se encontraron detalles, muestra el error.
                    Text(
                        uiState.generalErrorMessage ?: "Error al cargar la solicitud."
                    )
                }
            }
        }
    }
}

@Composable
private fun RideDetailContent(
    rideRequest: PrivateRideRequest,
    onAcceptClick: () -> Unit,
    ) {
    // The LazyColumn gets weight(1f), so it takes all height left after the button box, which
    // keeps the button pinned to the bottom while the list scrolls.
    Column(
        modifier = Modifier.fillMaxSize(), // LazyColumn se expandirá
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        LazyColumn(
            modifier = Modifier
                .weight(1f), // Ocupa todo el espacio disponible, empujando el botón abajo.
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Bloques de Información
            item { RideDetailHeader(rideRequest = rideRequest) }
            item { RideDetailInfo(rideRequest = rideRequest) }
        }

        // Sección de la acción, fuera del LazyColumn.
        // El botón solo aparece si el estado es "pendiente".
        if (rideRequest.status.lowercase() == "pending_acceptance") {
            // The status is lowercased before comparing, so "PENDING_ACCEPTANCE" also shows the
            // button; any other status, such as an already accepted one, leaves only the details.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                ActionButton(
                    text = "Aceptar Viaje",
                    onClick = onAcceptClick,
                    icon = Icons.Default.ThumbUp,
                )
            }
        }
    }
}

@Composable
private fun RideDetailHeader(rideRequest: PrivateRideRequest) {
    Column {
        Text(text = rideRequest.passengerName ?: "Pasajero", style = MaterialTheme.typography.headlineSmall)
        // The fare falls back in order: estimatedFare, then fare, then "No disponible". If
        // estimatedFare is null and fare is present, the fare value is shown after "Tarifa
        // estimada: ".
        Text(text = "Tarifa estimada: ${rideRequest.estimatedFare ?: rideRequest.fare ?: "No disponible"}")
    }
}

@Composable
private fun RideDetailInfo(rideRequest: PrivateRideRequest) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A null address, vehicle type or status shows as "No disponible" through InfoRow rather
        // than as an empty line.
        InfoRow(Icons.Default.LocationOn, "Origen", rideRequest.originAddress)
        InfoRow(Icons.Default.Place, "Destino", rideRequest.destinationAddress)
        InfoRow(Icons.Default.Info, "Vehículo", rideRequest.vehicleTypeRequested)
        InfoRow(Icons.Default.Star, "Estado", rideRequest.status)
    }
}

@Composable
internal fun InfoRow(icon: ImageVector, label: String, content: String?) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // The icon has no content description, so screen readers announce only the label and value
        // texts.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.padding(end = 16.dp).size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(text = label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Text(text = content ?: "No disponible", style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Wraps a click so that each press is logged with the button text before the caller's handler
 * runs.
 */
@Composable
private fun ActionButton(
    text: String,
    onClick: () -> Unit,
    icon: ImageVector
) {
    // The wrapper is kept across recompositions and rebuilt only when text or onClick changes, so
    // a new onClick instance from the parent always replaces the old one.
    val finalOnClick = remember(text, onClick) {
        {
            Log.d("ACTION_BUTTON_CLICK", "¡CLIC DETECTADO EN EL BOTÓN '$text'!")
            onClick()
        }
    }

    // The button spans the full width at a fixed 50dp height, with the icon placed before the
    // label.
    Button(
        onClick = finalOnClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
        Text(text = text, fontSize = 16.sp)
    }
}
