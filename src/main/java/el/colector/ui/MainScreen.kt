package el.colector.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import el.colector.ui.viewmodel.MapIncidentsViewModel
import el.colector.util.getDisplayNameForIncidentType
import el.colector.util.getPngMarkerIconResIdForIncidentType
import el.colector.util.toLatLng
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.GeoPoint
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import el.colector.MainViewModel
import el.colector.model.TripStatus
import el.colector.model.UserRole
import el.colector.ui.auth.AuthViewModel
import el.colector.ui.driver.DriverRideConsole
import el.colector.ui.main.MainMapEvent
import el.colector.ui.navigation.AppDestinations
import el.colector.ui.passenger.map.viewmodel.PassengerMapViewModel

/**
 * The main map, for every role: the map with what MainViewModel's state holds (the user, the
 * destination, the other party of a trip, the public-transport route and the ride's line), the
 * profile menu, the community and report entries, a passenger's ride and public-transport entries,
 * a private driver's online switch, nearby requests and active trip, a passenger's finished trip to
 * rate, and MainViewModel's one-shot UI events.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    userEmail: String?,
    userId: String?,
    userRole: UserRole,
    driverType: String,
    publicDriverSubRole: String,
    isMasterApprovedByAdmin: Boolean,
    mainViewModel: MainViewModel,
    authViewModel: AuthViewModel,
    navController: NavHostController,
    onLogout: () -> Unit,
    onNavigateToCreateRoute: () -> Unit,
    hasLocationPermission: Boolean,
    onRequestLocationPermission: () -> Unit,
    onNavigateToPrivateDriverSetup: () -> Unit = {},
    onNavigateToPublicTransportDriverSetup: () -> Unit = {},
    onNavigateToPublicTransportMasterSetup: () -> Unit = {},
    onNavigateToLocationSetup: () -> Unit = {},
    onNavigateToProfile: () -> Unit = { navController.navigate(AppDestinations.PROFILE_SCREEN) },
    onNavigateToInfoScreen: () -> Unit = { navController.navigate(AppDestinations.INFORMATION_SCREEN) },
    mapIncidentsViewModel: MapIncidentsViewModel = hiltViewModel(),
    passengerMapViewModel: PassengerMapViewModel = hiltViewModel()
) {
    val uiState = mainViewModel.uiState.collectAsState()
    val activeIncidents = mapIncidentsViewModel.activeIncidents.collectAsState()
    val driversOnMap = passengerMapViewModel.activeDriversOnMap.collectAsState()
    val showProfileMenu = remember { mutableStateOf(false) }
    val context = LocalContext.current

    LaunchedEffect(Unit) { mainViewModel.loadRecentSearches() }
    // A passenger asking for a ride sees the private drivers near him; the buses of the route he
    // picks reach PassengerMapViewModel through the route bus.
    LaunchedEffect(uiState.value.isRequestingRideMode, uiState.value.userLocation) {
        val here = uiState.value.userLocation
        if (uiState.value.isRequestingRideMode && here != null) {
            passengerMapViewModel.startListeningForPrivateDrivers(GeoPoint(here.latitude, here.longitude))
        } else {
            passengerMapViewModel.stopListeningForPrivateDrivers()
        }
    }

    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), NotificationPermissionResultHandler)
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // MainViewModel learns of a location permission already granted, as after a request.
    LaunchedEffect(hasLocationPermission) {
        if (hasLocationPermission) mainViewModel.onEvent(MainMapEvent.PermissionsResult(fineLocationGranted = true, coarseLocationGranted = true))
    }

    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(10.4806, -66.9036), 12f)
    }
    LaunchedEffect(uiState.value.userLocation) {
        // Set directly: CameraUpdateFactory needs the Maps SDK initialised, which a device without
        // Google Play services (and Robolectric) lacks.
        uiState.value.userLocation?.let { cameraPositionState.position = CameraPosition.fromLatLngZoom(it, 15f) }
    }

    // Each menu entry closes the menu, then does its work.
    val menuEntry: (() -> Unit) -> () -> Unit = { action -> { DismissProfileMenuAction(showProfileMenu)(); action() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("El Colector") },
                navigationIcon = {
                    IconButton(onClick = { mainViewModel.onEvent(MainMapEvent.HomeIconClicked) }) {
                        Icon(Icons.Filled.Home, contentDescription = "Inicio")
                    }
                },
                actions = {
                    IconButton(onClick = ToggleProfileMenuAction(showProfileMenu)) {
                        Icon(Icons.Filled.AccountCircle, contentDescription = "Menú de perfil")
                    }
                    DropdownMenu(expanded = showProfileMenu.value, onDismissRequest = DismissProfileMenuAction(showProfileMenu)) {
                        userEmail?.let { DropdownMenuItem(text = { Text(it) }, onClick = {}, enabled = false) }
                        DropdownMenuItem(text = { Text("Perfil") }, onClick = menuEntry(onNavigateToProfile))
                        DropdownMenuItem(text = { Text("Comunidad") }, onClick = menuEntry(NavigateToCommunityFromMenuAction(navController)))
                        DropdownMenuItem(text = { Text("Reportes") }, onClick = menuEntry(NavigateToReportsFromMenuAction(mainViewModel)))
                        when {
                            userRole == UserRole.PASSENGER ->
                                DropdownMenuItem(text = { Text("Ubicación inicial") }, onClick = menuEntry(onNavigateToLocationSetup))
                            userRole == UserRole.PRIVATE_DRIVER -> {
                                DropdownMenuItem(text = { Text("Datos del vehículo") }, onClick = menuEntry(onNavigateToPrivateDriverSetup))
                                DropdownMenuItem(text = { Text("Panel del conductor") }, onClick = menuEntry { navController.navigate(AppDestinations.DRIVER_MAP_SCREEN) })
                            }
                            publicDriverSubRole == "MASTER" -> {
                                DropdownMenuItem(text = { Text("Datos de la ruta") }, onClick = menuEntry(onNavigateToPublicTransportMasterSetup))
                                DropdownMenuItem(
                                    text = { Text("Mapa de mi ruta") },
                                    onClick = menuEntry { navController.navigate(AppDestinations.MASTER_MAP_SCREEN) }
                                )
                                if (isMasterApprovedByAdmin) {
                                    DropdownMenuItem(text = { Text("Crear ruta") }, onClick = menuEntry(onNavigateToCreateRoute))
                                }
                            }
                            publicDriverSubRole == "ASSOCIATE" ->
                                DropdownMenuItem(text = { Text("Mi ruta") }, onClick = menuEntry(onNavigateToPublicTransportDriverSetup))
                        }
                        DropdownMenuItem(text = { Text("Membresía") }, onClick = menuEntry { navController.navigate(AppDestinations.MEMBERSHIP_SCREEN) })
                        DropdownMenuItem(text = { Text("Información") }, onClick = menuEntry(onNavigateToInfoScreen))
                        DropdownMenuItem(text = { Text("Cerrar sesión") }, onClick = menuEntry(onLogout))
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            val state = uiState.value
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                properties = MapProperties(isMyLocationEnabled = hasLocationPermission),
                onMapClick = { mainViewModel.onEvent(MainMapEvent.MapClicked(it)) },
                onMapLongClick = { mainViewModel.onEvent(MainMapEvent.MapLongClicked(it)) }
            ) {
                state.userLocation?.let { Marker(state = MarkerState(it), title = "Tu ubicación") }
                state.selectedDestination?.latLng?.let { Marker(state = MarkerState(it), title = state.selectedDestination.name ?: "Destino") }
                state.otherPartyLocation?.let { Marker(state = MarkerState(it), title = if (userRole == UserRole.PASSENGER) "Conductor" else "Pasajero") }
                state.finalDestinationMarker?.let { Marker(state = MarkerState(it), title = "Destino del viaje") }
                state.selectedPublicTransportRouteStops.forEach { stop -> Marker(state = MarkerState(stop.location), title = stop.name) }
                if (state.currentRoutePolyline.isNotEmpty()) Polyline(points = state.currentRoutePolyline, color = MaterialTheme.colorScheme.primary)
                state.privateRidePolyline?.takeIf { it.isNotEmpty() }?.let { Polyline(points = it, color = MaterialTheme.colorScheme.secondary) }
                activeIncidents.value.forEach { incident ->
                    Marker(
                        state = MarkerState(incident.location.toLatLng()),
                        title = getDisplayNameForIncidentType(incident.incidentType),
                        icon = BitmapDescriptorFactory.fromResource(getPngMarkerIconResIdForIncidentType(incident.incidentType))
                    )
                }
                driversOnMap.value.forEach { Marker(state = MarkerState(it.position), title = it.identifier) }
            }

            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                state.generalErrorMessage?.let { MapMessageCard(it) { mainViewModel.onEvent(MainMapEvent.DismissErrorMessage) } }
                state.userLocationError?.let { MapMessageCard(it) { mainViewModel.onEvent(MainMapEvent.DismissLocationErrorMessage) } }
                if (publicDriverSubRole == "MASTER" && !isMasterApprovedByAdmin) {
                    Card { Text("Tu cuenta de Master está pendiente de aprobación.", modifier = Modifier.padding(12.dp)) }
                }
                if (!hasLocationPermission) {
                    OutlinedButton(onClick = onRequestLocationPermission, modifier = Modifier.fillMaxWidth()) {
                        Text("Permitir ubicación")
                    }
                }
                // Private drivers and the associate drivers of a route go online here.
                if (userRole == UserRole.PRIVATE_DRIVER || publicDriverSubRole == "ASSOCIATE") {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(if (state.isDriverOnline) "En línea" else "Desconectado", modifier = Modifier.weight(1f))
                            Switch(
                                checked = state.isDriverOnline,
                                onCheckedChange = { online -> mainViewModel.onEvent(MainMapEvent.SetDriverOnlineStatus(userId ?: "", online)) },
                                enabled = !state.isLoadingUserStatus
                            )
                        }
                    }
                    if (userRole == UserRole.PRIVATE_DRIVER && state.isDriverOnline && state.currentTripDetails == null) {
                        DriverRideConsole(hiltViewModel()) { mainViewModel.onEvent(MainMapEvent.PrepareToNavigateToRideDetails(it)) }
                    }
                }
                val tripToRate = state.completedTripForRating
                if (userRole == UserRole.PASSENGER && state.showPassengerRatingSheet && tripToRate != null) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Tu viaje terminó", style = MaterialTheme.typography.titleMedium)
                            Button(onClick = { navController.navigate("${AppDestinations.TRIP_RATING_BASE}/${tripToRate.id}") }) {
                                Text("Calificar viaje")
                            }
                        }
                    }
                }
                val activeTrip = state.currentTripDetails
                if (userRole == UserRole.PRIVATE_DRIVER && activeTrip != null) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Viaje activo", style = MaterialTheme.typography.titleMedium)
                            Text("${activeTrip.originAddress} → ${activeTrip.destinationAddress}")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                when (TripStatus.fromValue(activeTrip.status)) {
                                    TripStatus.ACCEPTED, TripStatus.DRIVER_ARRIVED ->
                                        Button(onClick = StartActiveTripAction(mainViewModel)) { Text("Iniciar viaje") }
                                    TripStatus.ONGOING ->
                                        Button(onClick = CompleteActiveTripAction(mainViewModel)) { Text("Completar viaje") }
                                    TripStatus.CANCELLED_PASSENGER, TripStatus.CANCELLED_DRIVER ->
                                        Button(onClick = { mainViewModel.onEvent(MainMapEvent.ResetDriverFlowState) }) { Text("Viaje cancelado: cerrar") }
                                    else -> Unit
                                }
                                OutlinedButton(onClick = OpenActiveTripDetailAction(activeTrip, navController)) { Text("Ver detalle") }
                            }
                        }
                    }
                }
                if (userRole == UserRole.PASSENGER) {
                    state.selectedPublicTransportRouteDetails?.let { route ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("Ruta: ${route.name}", modifier = Modifier.weight(1f))
                                TextButton(onClick = { mainViewModel.onPublicTransportRouteSelected(null) }) { Text("Quitar ruta") }
                            }
                        }
                    }
                    if (!state.isPublicTransportModeActive) DestinationSearchCard(state, mainViewModel::onEvent)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        Button(onClick = EnterCarRideModeAction(mainViewModel), modifier = Modifier.weight(1f)) { Text("Carro") }
                        Button(onClick = EnterMotorcycleRideModeAction(mainViewModel), modifier = Modifier.weight(1f)) { Text("Moto") }
                    }
                    Button(
                        onClick = { mainViewModel.onEvent(MainMapEvent.EnterPublicTransportMode) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Transporte público") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(onClick = NavigateToCommunityAction(navController), modifier = Modifier.weight(1f)) { Text("Comunidad") }
                    OutlinedButton(onClick = NavigateToReportsAction(mainViewModel), modifier = Modifier.weight(1f)) { Text("Reportar") }
                }
            }
        }
    }

    if (uiState.value.isPublicTransportModeActive) {
        ModalBottomSheet(
            onDismissRequest = ExitPublicTransportModeAction(mainViewModel),
            sheetState = rememberModalBottomSheetState(confirmValueChange = PublicTransportSheetConfirmValueChange),
            content = publicTransportSheetContent(uiState, mainViewModel)
        )
    }
}

/** A message of the main map, in the error colour, closed through [onDismiss]. */
@Composable
private fun MapMessageCard(message: String, onDismiss: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        }
    }
}
