/*
 * Shows the passenger's private-ride request screen: a map above a bottom panel that either
 * collects origin and destination or, once a driver search or trip is active, shows that trip's
 * status. State comes from two view models. PrivateRideRequestViewModel holds the ride being
 * built: inputs, predictions, points, route, fare and request status. MainViewModel holds the
 * global trip and the destination resolved from a map click. Keyed effects link them: a location
 * grant seeds the origin, a resolved map click is bridged into the local destination, and each
 * origin or destination change recenters the camera and recomputes the route and fare. The small
 * top-level functions forward UI callbacks to these view models.
 */
package el.colector.ui.passenger.map.privateride

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.GoogleMapComposable
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline

import el.colector.MainViewModel
import el.colector.cancelPassengerRide
import el.colector.model.PrivateVehicleType
import el.colector.model.UserProfile
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.ui.passenger.map.privateride.viewmodel.PrivateRideRequestViewModel
import el.colector.ui.passenger.map.privateride.viewmodel.PrivateRideUiState
import el.colector.ui.passenger.map.privateride.viewmodel.RideRequestStatus
import el.colector.util.LocationUtils

import kotlinx.coroutines.launch

/**
 * The caller owns both view models and the permission flow. arePermissionsGranted decides whether
 * the map is composed at all, and it keys the permission effect, so a later grant runs that effect
 * again with the new value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RequestPrivateRideScreen(
    vehicleType: PrivateVehicleType,
    onNavigateBack: () -> Unit,
    mainViewModel: MainViewModel,
    privateRideViewModel: PrivateRideRequestViewModel,
    arePermissionsGranted: Boolean,
    onRequestPermissions: () -> Unit
) {
    // This log runs on every recomposition of the screen, not once per visit.
    Log.d(
        "RPRS_Composable",
        "RequestPrivateRideScreen COMPOSING. VehicleType: $vehicleType, PermissionsGranted: $arePermissionsGranted"
    )

    val context = LocalContext.current

    // ----------------------------
    // STATE: Map + ViewModels
    // ----------------------------
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        // The camera starts at this fixed point at zoom 12. CameraPositionState.Saver keeps the
        // current camera across configuration changes, so this initializer runs only when no saved
        // position exists.
        val defaultCaracas = LatLng(10.4806, -66.9036)
        CameraPositionState().apply {
            position = CameraPosition.fromLatLngZoom(defaultCaracas, 12f)
        }
    }

    // Remembered so GoogleMap gets the same settings instance on every recomposition instead of a
    // new one each time.
    val uiSettings = remember {
        MapUiSettings(
            myLocationButtonEnabled = true,
            zoomControlsEnabled = true
        )
    }

    // Each emission from either flow recomposes the screen. localUiState drives the form, the
    // markers and the route; globalUiState drives the trip panel and the driver marker.
    val localUiState by privateRideViewModel.uiState.collectAsState()
    val globalUiState by mainViewModel.uiState.collectAsState()
    val passengerProfile = globalUiState.currentUser

    // Tied to this composition. The location callback does not run in a coroutine, so it uses this
    // scope to call the suspending animate.
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // ----------------------------
    // EFFECTS: Initial setup + auto center
    // ----------------------------
    // Inicializar VehicleType (una sola vez)
    LaunchedEffect(Unit) {
        Log.d("RPRS_Lifecycle", "LaunchedEffect(Unit) - Se ejecuta una sola vez al entrar. VehicleType: $vehicleType")
        // LaunchedEffect(Unit) runs once per entry into composition, so a later change to the
        // vehicleType argument is not pushed here again. Until the view model has a type, the
        // title and the fare fall back on the argument.
        privateRideViewModel.setVehicleType(vehicleType)
        Log.d("RPRS_Lifecycle", "LaunchedEffect(Unit) END. VehicleType set in ViewModel.")
    }

    // Si llegan permisos, centrar mapa y setear origen
    LaunchedEffect(arePermissionsGranted) {
        Log.d("RPRS_Lifecycle", "LaunchedEffect(arePermissionsGranted) START. Granted: $arePermissionsGranted")
        // This runs on the first composition and on every change of the flag. A false value does
        // nothing, so losing permission leaves the origin and the camera as they are.
        if (arePermissionsGranted) {
            Log.d("RPRS_Location", "Permisos concedidos. Solicitando ubicación para origen automático...")
            LocationUtils.getCurrentLocation(context) { fix ->
                // Without a fix nothing moves; the origin can still be typed.
                val latLng = fix ?: return@getCurrentLocation
                // Centrar mapa
                coroutineScope.launch {
                    // Zoom 15 is closer than the initial 12.
                    cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                }

                // Setear origen si no hay origen ni destino
                val currentState = privateRideViewModel.uiState.value
                if (currentState.origin == null && currentState.destination == null) {
                    Log.d("RPRS_Location", "Origen nulo. Fetching address para ubicación actual...")
                    // If reverse geocoding gives no address, the point is still stored as origin
                    // under the fallback label.
                    LocationUtils.reverseGeocodeLocation(context, latLng) { address ->
                        privateRideViewModel.setOrigin(
                            latLng,
                            address ?: "Ubicación actual (manual)"
                        )
                    }
                } else {
                    Log.d("RPRS_Location", "Origen ya existe o destino seleccionado.")
                }
            }
        }
    }

    // Recentrar cuando cambie origin o destination
    LaunchedEffect(localUiState.origin, localUiState.destination) {
        Log.d(
            "RPRS_Lifecycle",
            "LaunchedEffect(origin, destination) START. Origin: ${localUiState.origin}, Dest: ${localUiState.destination}"
        )

        // This effect and the route effect below share the same keys. Both restart whenever either
        // point changes, and a restart cancels a camera animation still in progress.
        val originLatLng = localUiState.origin
        val destLatLng = localUiState.destination

        // Example: with only the origin set, the camera goes to the origin at zoom 15. Once a
        // destination is added, it goes to the destination at zoom 14; it does not fit both
        // points. A destination alone, or no points at all, leaves the camera where it is.
        when {
            // Caso: Solo origen
            originLatLng != null && destLatLng == null -> {
                cameraPositionState.animate(
                    CameraUpdateFactory.newLatLngZoom(originLatLng, 15f)
                )
            }

            // Caso: Origen y destino
            originLatLng != null && destLatLng != null -> {
                cameraPositionState.animate(
                    CameraUpdateFactory.newLatLngZoom(destLatLng, 14f)
                )
            }
        }

        Log.d("RPRS_Lifecycle", "LaunchedEffect(origin, destination) END.")
    }

    // Bridge: dirección seleccionada desde el mapa global -> ViewModel local
    LaunchedEffect(globalUiState.passengerDestinationAddress) {
        // The effect is keyed only on the address, so the point is read together with it when the
        // address changes. A later click that resolves to the same address string does not restart
        // the effect. The placeholder text, a blank address and a missing point are all skipped,
        // so an unresolved click never becomes the destination.
        val addressFromMapClick = globalUiState.passengerDestinationAddress
        val pointFromMapClick = globalUiState.passengerDestinationPoint
        if (
            !addressFromMapClick.isNullOrBlank() &&
            addressFromMapClick != "Buscando dirección..." &&
            pointFromMapClick != null
        ) {
            Log.d(
                "RPRS_Bridge",
                "Dirección del mapa detectada: '$addressFromMapClick'. Actualizando ViewModel de viaje privado."
            )
            privateRideViewModel.setDestinationFromMapClick(addressFromMapClick, pointFromMapClick)
        }
    }

    // Ruta y tarifa: con origen y destino, la ruta la pide el ViewModel local a Directions y la
    // tarifa la calcula MainViewModel por rangos de la distancia de esa ruta.
    LaunchedEffect(localUiState.origin, localUiState.destination) {
        // When calculateRoute returns null, the effect ends here and neither fareForDistance nor
        // setFare is called. Otherwise the route distance in meters is priced for the view model's
        // vehicle type, or for the argument if that type is still null. setFare receives the fare
        // together with whatever error message MainViewModel holds right after the calculation.
        val distanceMeters = privateRideViewModel.calculateRoute() ?: return@LaunchedEffect
        val fare = mainViewModel.fareForDistance(distanceMeters, localUiState.vehicleType ?: vehicleType)
        privateRideViewModel.setFare(fare, mainViewModel.uiState.value.generalErrorMessage)
    }

    // ----------------------------
    // UI
    // ----------------------------

    val isGlobalTripStateActive =
        globalUiState.isSearchingForDriver || globalUiState.currentTripId != null

    // The bottom panel is chosen by isGlobalTripStateActive. A driver search or a non-null trip id
    // shows GlobalTripStatusCard; otherwise RideCreationCard is shown.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { RequestPrivateRideTitle(vehicleType, localUiState) },
                navigationIcon = {
                    RequestPrivateRideNavigationIcon(
                        mainViewModel = mainViewModel,
                        onNavigateBack = onNavigateBack
                    )
                }
            )
        }
    ) { paddingValues ->
        Log.d("RPRS_Composable", "Scaffold content COMPOSING. Padding: $paddingValues")

        // The map, or its placeholder, takes weight 1f, so it gets all the height left over by
        // whichever panel is shown below.
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {
            // MAPA
            if (arePermissionsGranted) {
                // The map is composed only when permission is granted, because isMyLocationEnabled
                // needs location permission at runtime.
                GoogleMap(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    cameraPositionState = cameraPositionState,
                    properties = MapProperties(
                        isMyLocationEnabled = true
                    ),
                    uiSettings = uiSettings,
                    onMapClick = { latLng ->
                        mapClickHandler(
                            focusManager = focusManager,
                            mainViewModel = mainViewModel,
                            latLng = latLng
                        )
                    }
                ) {
                    // Markers and the route line are rebuilt from both states whenever either one
                    // changes.
                    MapContent(
                        localUiState = localUiState,
                        globalUiState = globalUiState
                    )
                }
            } else {
                // The placeholder has the same weight as the map, so the bottom panel stays in the
                // same place whether or not permission is granted.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            "Se necesitan permisos de ubicación para esta función.",
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = onRequestPermissions) {
                            PermissionButtonLabel()
                        }
                    }
                }
            }

            // PANEL INFERIOR
            if (isGlobalTripStateActive) {
                // Match / estado viaje
                GlobalTripStatusCard(uiState = globalUiState, mainViewModel = mainViewModel)
            } else {
                // Crear viaje
                RideCreationCard(
                    mainViewModel = mainViewModel,
                    privateRideViewModel = privateRideViewModel,
                    localUiState = localUiState,
                    passengerProfile = passengerProfile
                )
            }
        }
    }

    Log.d("RPRS_Composable", "RequestPrivateRideScreen COMPOSITION END.")
}

/**
 * Builds the form from localUiState and sends every edit and selection to privateRideViewModel.
 * The request button is the only path into MainViewModel. The column scrolls, so the prediction
 * lists, which grow up to 200 dp, and the summary still fit inside the card.
 */
@Composable
fun RideCreationCard(
    mainViewModel: MainViewModel,
    privateRideViewModel: PrivateRideRequestViewModel,
    localUiState: PrivateRideUiState,
    passengerProfile: UserProfile?
) {
    // Focus is cleared when a prediction is picked, which closes the keyboard after a choice.
    val focusManager = LocalFocusManager.current

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Log.d("RPRS_Composable", "RideCreationCard COMPOSING.")
            Text(
                "Ingresa los detalles de tu viaje",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )

            // ORIGEN
            OutlinedTextField(
                value = localUiState.originInputText,
                onValueChange = { newText ->
                    originChanged(
                        privateRideViewModel = privateRideViewModel,
                        newText = newText
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                label = { OriginLabel() },
                trailingIcon = { OriginTrailingIcon(localUiState = localUiState) },
                singleLine = true,
                readOnly = localUiState.isFetchingOriginAddress ||
                        (localUiState.origin != null && !localUiState.showOriginPredictions)
            )

            // The origin field above is read-only while its address is being fetched, and also
            // when an origin is set and its prediction list is closed. For example, an origin with
            // showOriginPredictions false locks the field, while showOriginPredictions true keeps
            // it editable. The list below needs both the flag and at least one prediction.
            AnimatedVisibility(
                visible = localUiState.showOriginPredictions && localUiState.originPredictions.isNotEmpty()
            ) {
                OriginPredictions(
                    localUiState = localUiState,
                    privateRideViewModel = privateRideViewModel,
                    focusManager = focusManager
                )
            }

            // DESTINO
            OutlinedTextField(
                value = localUiState.destinationInputText,
                onValueChange = { newText ->
                    destinationChanged(
                        privateRideViewModel = privateRideViewModel,
                        newText = newText
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                label = { DestinationLabel() },
                trailingIcon = { DestinationTrailingIcon(localUiState = localUiState) },
                singleLine = true,
                readOnly = false
            )

            // Unlike the origin field, the destination field is never read-only. Its list follows
            // the same rule: the flag plus a non-empty list.
            AnimatedVisibility(
                visible = localUiState.showDestinationPredictions && localUiState.destinationPredictions.isNotEmpty()
            ) {
                DestinationPredictions(
                    localUiState = localUiState,
                    privateRideViewModel = privateRideViewModel,
                    focusManager = focusManager
                )
            }

            // RESUMEN DE RUTA
            AnimatedVisibility(
                visible = localUiState.origin != null && localUiState.destination != null
            ) {
                // The summary appears only when both points exist, which is the same condition
                // under which the route effect calculates.
                RouteSummary(localUiState = localUiState)
            }

            // BOTÓN PRINCIPAL
            Button(
                onClick = { requestRide(localUiState, mainViewModel) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !(
                        (localUiState.requestStatus != RideRequestStatus.ROUTE_FARE_CALCULATED &&
                                localUiState.requestStatus != RideRequestStatus.ERROR_CREATING_REQUEST &&
                                localUiState.requestStatus != RideRequestStatus.ERROR_CALCULATING_ROUTE_FARE)
                                || localUiState.isFetchingOriginAddress
                        )
            ) {
                // This button is enabled only in ROUTE_FARE_CALCULATED or one of the two error
                // statuses, and never while the origin address is being fetched. Example: in
                // ERROR_CREATING_REQUEST with no fetch running, it is enabled so the user can
                // retry. Any other status disables it.
                RequestRideLabel(localUiState = localUiState)
            }

            // MENSAJES DE ERROR
            localUiState.errorMessage?.let { message ->
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                    textAlign = TextAlign.Center
                )
            }

            // The fare error shows only in ERROR_CALCULATING_ROUTE_FARE with a message present.
            // errorMessage above is shown on its own condition, so both lines can appear at the
            // same time.
            if (
                localUiState.requestStatus == RideRequestStatus.ERROR_CALCULATING_ROUTE_FARE &&
                localUiState.generalFareErrorMessage != null
            ) {
                Text(
                    "Error tarifa: ${localUiState.generalFareErrorMessage}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

// ----------------- Card de match / estado del viaje -----------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlobalTripStatusCard(uiState: MainMapUiState, mainViewModel: MainViewModel) {
    // Shows one of three states, checked in this order: a driver search, the trip details, or a
    // loading line when a trip id exists but no details have arrived yet. The search check wins
    // even if details are already present.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            if (uiState.isSearchingForDriver) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text(
                    "Buscando conductor...",
                    style = MaterialTheme.typography.titleMedium
                )
            } else if (uiState.currentTripDetails != null) {
                val trip = uiState.currentTripDetails
                // Lowercasing lets "ACCEPTED" and "accepted" both match the branches below and the
                // cancel check.
                val status = trip.status.lowercase()

                when (status) {
                    "accepted" -> {
                        Text(
                            "¡Conductor encontrado!",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Tu conductor, ${trip.driverName ?: "nombre no disponible"}, está en camino.",
                            style = MaterialTheme.typography.bodyLarge
                        )
                        trip.driverVehicleDetails?.let {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Vehículo: $it",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }

                    "ongoing" -> {
                        Text(
                            "Viaje en curso",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Disfruta tu viaje con ${trip.driverName ?: "tu conductor"}.",
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }

                    else -> {
                        // Example: "arrived" becomes "Arrived". An empty status is left as it is,
                        // because status[0] would throw on an empty string.
                        val prettyStatus = if (status.isNotEmpty()) {
                            status[0].titlecase() + status.substring(1)
                        } else status
                        Text(
                            "Viaje en estado: $prettyStatus",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Cancel is offered only while the trip is accepted; "ongoing" and every other
                // status get no button.
                if (status == "accepted") {
                    Button(
                        onClick = { globalTripCancelClick(mainViewModel) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        CancelTripLabel()
                    }
                }
            } else {
                // Estado intermedio sin detalles todavía
                Text(
                    "Cargando estado del viaje...",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

// -------------------- Lista de predicciones genérica --------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PredictionList(
    predictions: List<AutocompletePrediction>,
    onPredictionClick: (AutocompletePrediction) -> Unit,
    modifier: Modifier = Modifier
) {
    // Each row shows the prediction's full text; the null argument means no highlight style is
    // applied. Clicking a row hands the whole prediction to onPredictionClick. The list is capped
    // at 200 dp and scrolls inside that height. Rows use a transparent container, so the rounded
    // elevated background shows through. The caller's modifier is applied before the fixed ones.
    Log.d(
        "RPRS_PredictionList",
        "PredictionList COMPOSING. Prediction count: ${predictions.size}"
    )

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 200.dp)
            .padding(horizontal = 4.dp)
            .background(
                MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp),
                RoundedCornerShape(8.dp)
            )
    ) {
        items(predictions) { prediction ->
            androidx.compose.material3.ListItem(
                headlineContent = { Text(prediction.getFullText(null).toString()) },
                leadingContent = {
                    Icon(
                        imageVector = Icons.Filled.LocationOn,
                        contentDescription = "Icono de lugar"
                    )
                },
                modifier = Modifier.clickable {
                    onPredictionClick(prediction)
                },
                colors = androidx.compose.material3.ListItemDefaults.colors(
                    containerColor = Color.Transparent
                )
            )
        }
    }
}

// -------------------- Barra superior --------------------

@Composable
fun RequestPrivateRideTitle(vehicleType: PrivateVehicleType, localUiState: PrivateRideUiState) {
    // The view model's vehicle type takes precedence once it is set; before that, the argument is
    // used.
    Text("Solicitar viaje en ${(localUiState.vehicleType ?: vehicleType).displayName}")
}

/**
 * Going back leaves the ride request mode. A ride already requested is cancelled first, which
 * leaves the screen by itself.
 */
@Composable
fun RequestPrivateRideNavigationIcon(mainViewModel: MainViewModel, onNavigateBack: () -> Unit) {
    // goBack reads the trip id when the button is pressed, not when the screen is composed. With a
    // trip id, only cancelPassengerRide runs here: no ExitRideRequestMode event is sent and
    // onNavigateBack is not called.
    val goBack = {
        if (mainViewModel.uiState.value.currentTripId != null) {
            mainViewModel.cancelPassengerRide()
        } else {
            mainViewModel.onEvent(MainMapEvent.ExitRideRequestMode)
            onNavigateBack()
        }
    }
    // The system back key goes back the same way.
    BackHandler(onBack = goBack)
    IconButton(onClick = goBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }
}

// -------------------- Mapa --------------------

/** A point on the map becomes the destination once MainViewModel has its address (see the bridge above). */
fun mapClickHandler(
    focusManager: FocusManager,
    mainViewModel: MainViewModel,
    latLng: LatLng
) {
    // Clearing focus closes the keyboard and takes focus away from the text fields. The click only
    // sends the point to MainViewModel; it does not set the local destination directly.
    focusManager.clearFocus()
    mainViewModel.onEvent(MainMapEvent.SelectPassengerDestination(latLng))
}

/** Origin, destination and the route between them; once a driver is assigned, where he is. */
@Composable
@GoogleMapComposable
fun MapContent(localUiState: PrivateRideUiState, globalUiState: MainMapUiState) {
    // Each marker appears only when its point is non-null.
    localUiState.origin?.let { Marker(state = MarkerState(it), title = "Origen") }
    localUiState.destination?.let { Marker(state = MarkerState(it), title = "Destino") }
    // The route line is drawn only when the polyline has points. Its color comes from the theme,
    // with a width of 10.
    if (localUiState.routePolylinePoints.isNotEmpty()) {
        Polyline(points = localUiState.routePolylinePoints, color = MaterialTheme.colorScheme.primary, width = 10f)
    }
    // The driver marker depends only on otherPartyLocation, not on the trip status.
    globalUiState.otherPartyLocation?.let { Marker(state = MarkerState(it), title = "Tu conductor") }
}

@Composable
fun PermissionButtonLabel() {
    Text("Conceder permisos")
}

// -------------------- Origen y destino --------------------

fun originChanged(privateRideViewModel: PrivateRideRequestViewModel, newText: String) {
    // Every keystroke is forwarded unchanged; this function does no trimming or debouncing.
    privateRideViewModel.onOriginQueryChanged(newText)
}

@Composable
fun OriginLabel() {
    Text("Origen")
}

@Composable
fun OriginTrailingIcon(localUiState: PrivateRideUiState) {
    // isLoadingPredictions is shared by both fields, so showOriginPredictions decides whether the
    // origin field gets the spinner. Fetching the origin address shows the spinner on its own.
    if (localUiState.isFetchingOriginAddress || (localUiState.isLoadingPredictions && localUiState.showOriginPredictions)) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.MyLocation, contentDescription = "Origen")
    }
}

@Composable
fun OriginPredictions(localUiState: PrivateRideUiState, privateRideViewModel: PrivateRideRequestViewModel, focusManager: FocusManager) {
    // Focus is cleared before the selection, so the keyboard closes as the choice is applied.
    PredictionList(
        predictions = localUiState.originPredictions,
        onPredictionClick = { prediction ->
            focusManager.clearFocus()
            privateRideViewModel.onOriginPredictionSelected(prediction)
        }
    )
}

fun destinationChanged(privateRideViewModel: PrivateRideRequestViewModel, newText: String) {
    // Every keystroke is passed on as typed, the same as for the origin field.
    privateRideViewModel.onDestinationQueryChanged(newText)
}

@Composable
fun DestinationLabel() {
    Text("Destino")
}

@Composable
fun DestinationTrailingIcon(localUiState: PrivateRideUiState) {
    // This spinner needs both the shared loading flag and an open destination list, so loading
    // origin predictions leaves the search icon in place.
    if (localUiState.isLoadingPredictions && localUiState.showDestinationPredictions) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Search, contentDescription = "Destino")
    }
}

@Composable
fun DestinationPredictions(localUiState: PrivateRideUiState, privateRideViewModel: PrivateRideRequestViewModel, focusManager: FocusManager) {
    // Works like OriginPredictions, but the chosen prediction goes to the destination handler.
    PredictionList(
        predictions = localUiState.destinationPredictions,
        onPredictionClick = { prediction ->
            focusManager.clearFocus()
            privateRideViewModel.onDestinationPredictionSelected(prediction)
        }
    )
}

// -------------------- Ruta, solicitud y cancelación --------------------

@Composable
fun AnimatedVisibilityScope.RouteSummary(localUiState: PrivateRideUiState) {
    // RouteSummaryContent is built from the state and invoked with this AnimatedVisibilityScope as
    // its receiver. That is why this function extends the scope and is called only from inside
    // AnimatedVisibility.
    RouteSummaryContent(localUiState).invoke(this)
}

fun requestRide(localUiState: PrivateRideUiState, mainViewModel: MainViewModel) {
    // The action is built from the state captured when the button was composed and runs
    // immediately.
    RequestRideAction(localUiState, mainViewModel).invoke()
}

@Composable
fun RowScope.RequestRideLabel(localUiState: PrivateRideUiState) {
    // This is an extension on RowScope because Button content runs in a RowScope. The label
    // content is built from the state and invoked inside it.
    with(RequestRideLabelContent(localUiState)) { invoke() }
}

fun globalTripCancelClick(mainViewModel: MainViewModel) {
    // This is the same cancel call the back action uses when a trip id exists.
    mainViewModel.cancelPassengerRide()
}

@Composable
fun CancelTripLabel() {
    Text("Cancelar viaje")
}
