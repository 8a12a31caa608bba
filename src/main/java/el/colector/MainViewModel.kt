/*
 * Drives the main map screen for passengers, drivers and route masters, keeping everything in one
 * MainMapUiState that changes only through copy inside update blocks. Collectors started in init
 * tie it together. The auth collector starts the users-document listener, FCM token storage and
 * route loading on sign-in, and removes listeners on sign-out; a second collector derives
 * driverStatus from the state itself, and a third takes route polylines from the bus. UI actions
 * reach the private handlers through onEvent. Private rides run on Firestore snapshot listeners
 * kept in fields, so cancelAllFirestoreListeners can remove them on sign-out, on a missing user
 * document and in onCleared.
 */
package el.colector

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.storage
import com.google.firebase.storage.storageMetadata
import com.google.maps.DirectionsApi
import com.google.maps.GeoApiContext
import com.google.maps.android.PolyUtil
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.common.VehicleType
import el.colector.data.repository.LocationRepository
import el.colector.data.repository.PublicTransportRepository
import el.colector.data.repository.UserPreferencesRepository
import el.colector.data.repository.UserRepository
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.di.RouteCommunicationBus
import el.colector.features.driver_tools_feature.service.LiveLocationReporterService
import el.colector.model.DriverStatus
import el.colector.model.PrivateRideRequest
import el.colector.model.PrivateVehicleType
import el.colector.model.RouteInfo
import el.colector.model.Trip
import el.colector.model.TripStatus
import el.colector.model.UserProfile
import el.colector.model.UserRole
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.PlaceDetail
import el.colector.ui.main.UiDriverStatus
import el.colector.ui.main.toPlaceDetail
import el.colector.ui.navigation.Screen
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.util.Event
import el.colector.util.GeoHashUtils
import el.colector.util.Result
import el.colector.util.getAuthStateFlow
import el.colector.util.toLatLng
import el.colector.util.toPrivateVehicleType
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// Points of a route polyline received from the bus, with the route id they were loaded for.
private data class LoadedRoutePolyline(val routeId: String?, val points: List<LatLng>)

// Helper mapping function
fun DriverStatus.Companion.fromUiStatus(uiStatus: UiDriverStatus): DriverStatus {
    /**
     * Every route-related UI status collapses to ONLINE because the domain statuses have no route
     * modes, so ROUTE_ACTIVE_READY comes back as ONLINE. The when is an expression with no else,
     * so a new UiDriverStatus value will not compile until it is mapped here.
     */
    return when (uiStatus) {
        UiDriverStatus.ONLINE -> DriverStatus.ONLINE
        UiDriverStatus.OFFLINE -> DriverStatus.OFFLINE
        UiDriverStatus.LOADING -> DriverStatus.LOADING
        UiDriverStatus.ERROR -> DriverStatus.ERROR
        UiDriverStatus.UNKNOWN -> DriverStatus.UNKNOWN
        UiDriverStatus.ROUTE_ACTIVE_READY, UiDriverStatus.IN_ROUTE, UiDriverStatus.TRAFFIC_SELECTED, UiDriverStatus.INCIDENTS_SELECTED,
        UiDriverStatus.TRAFFIC_AND_INCIDENTS_SELECTED, UiDriverStatus.PAUSED_ROUTE -> DriverStatus.ONLINE
    }
}

@HiltViewModel
open class MainViewModel @Inject constructor(
    app: Application,
    private val firebaseAuth: FirebaseAuth,
    internal val firestore: FirebaseFirestore,
    private val locationRepository: LocationRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    internal val publicTransportRepository: PublicTransportRepository,
    private val userRepository: UserRepository,
    internal val bus: RouteCommunicationBus,
    private val geoApiContext: GeoApiContext
) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "MainViewModel"
    }

    /**
     * Driver-side listener on the trip named by activeTripId. observeActiveTrip replaces it;
     * ResetDriverFlowState and cancelAllFirestoreListeners remove it.
     */
    internal var tripObserverListener: ListenerRegistration? = null
    /**
     * Passenger-side listener on the accepted request, set by listenToActiveTrip. It removes
     * itself once the trip is completed or cancelled.
     */
    private var activeTripListener: ListenerRegistration? = null
    /**
     * Driver's query listener for nearby pending requests. startListeningForRideRequests reads a
     * non-null value as "radar on", so every removal of it is followed by setting it to null.
     */
    private var rideRequestsListener: ListenerRegistration? = null
    /**
     * Passenger's listener on their own pending request. It runs from listenToRideRequestStatus
     * until the request is accepted, expires, is cancelled or its document disappears.
     */
    private var rideStatusListener: ListenerRegistration? = null
    /**
     * Built on first use. handleSelectPassengerDestination calls it from Dispatchers.IO because
     * getFromLocation blocks.
     */
    internal val geocoder: Geocoder by lazy {
        Geocoder(app)
    }
    /**
     * Removed and cleared each time observeActiveTrip starts on a trip, and by
     * cancelAllFirestoreListeners.
     */
    internal var otherPartyLocationListener: ListenerRegistration? = null
    /**
     * Listener on users/{uid} from loadAndObserveCurrentUserData. It is the live source of
     * currentUser, userRole, driverStatus and the active trip id.
     */
    private var userDataListenerRegistration: ListenerRegistration? = null
    // Viaje privado que este conductor aceptó y que aún sigue en curso.
    private var activeDriverTrip: Trip? = null

    /**
     * Starts with UNKNOWN role and status and the uid FirebaseAuth holds at construction; the auth
     * collector in init then overwrites them. Internal so the top-level helpers at the end of this
     * file, which take the view model as a parameter, can update it.
     */
    internal val _uiState = MutableStateFlow(
        MainMapUiState(
            providedUserId = firebaseAuth.currentUser?.uid,
            userRole = defaultUserRole(),
            driverStatus = UiDriverStatus.UNKNOWN,
            isDriverInActiveMode = false,
            availableRoutesForDriverUI = null
        )
    )

    // >>>>> DECLARACIÓN DE VARIABLES DE ESTADO PARA RUTAS <<<<<
    /**
     * Kept as the source for local filtering, so each keystroke filters in memory without a new
     * query.
     * Starts empty, so search shows nothing and selection fails until it is filled.
     */
    private var _rawPublicTransportRoutesDTOs: List<PublicTransportRouteDTO> = emptyList()

    // >>>>> Estado público de la UI <<<<<
    open val uiState: StateFlow<MainMapUiState> = _uiState.asStateFlow()

    // Detalles de la solicitud que se está viendo en el diálogo
    private val _viewedRideRequestDetails = MutableStateFlow<PrivateRideRequest?>(null)
    /**
     * Set by loadRideRequestDetails and loadDetailsAndThenNavigate. Cleared by
     * clearRideRequestSubmissionState and ResetDriverFlowState.
     */
    val viewedRideRequestDetails: StateFlow<PrivateRideRequest?> = _viewedRideRequestDetails.asStateFlow()

    private val _isLoadingRideDetails = MutableStateFlow(false)
    /**
     * A function rather than a property, so each call wraps the same flow in a new read-only view.
     * Collectors see the same values either way.
     */
    fun isLoadingRideDetails(): StateFlow<Boolean> = _isLoadingRideDetails.asStateFlow()

    // Lista de solicitudes disponibles en la UI
    private val _availableRideRequests = MutableStateFlow<List<PrivateRideRequest>>(emptyList())
    /**
     * Replaced whole on every snapshot of the nearby-requests query, and emptied when that
     * listener errors or is stopped.
     */
    val availableRideRequests: StateFlow<List<PrivateRideRequest>> = _availableRideRequests

    // Canal para enviar mensajes de UI (Toasts, mensajes, etc.)
    private val _uiEvent = Channel<UiEvent>()
    /**
     * Channel() has no buffer, so each send suspends until the screen's collector takes the event.
     * receiveAsFlow hands every event to one collector only, unlike a SharedFlow.
     */
    val uiEvent = _uiEvent.receiveAsFlow()

    /**
     * Eager sharing keeps value current from construction, so userProfile.value can be read before
     * any screen collects it.
     */
    val userProfile: StateFlow<UserProfile?> = uiState.map { state ->
        state.currentUser
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)


    /**
     * No replay and no buffer. With no collector an emission is dropped; with one, emit waits
     * until it is received.
     */
    internal val _navigateToScreen = MutableSharedFlow<Screen>()
    val navigateToScreen = _navigateToScreen.asSharedFlow()

    // Evento para señalizar a la MainScreen que navegue a la pantalla de formulario de viaje privado
    internal val _initiatePrivateRideNavigationEvent = MutableSharedFlow<PrivateVehicleType>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The backing flow has one slot of buffer with DROP_OLDEST, so an emission never suspends and
     * a newer vehicle type replaces one not yet delivered. With replay 0, nothing is kept for
     * screens that subscribe later.
     */
    val initiatePrivateRideNavigationEvent: SharedFlow<PrivateVehicleType> = _initiatePrivateRideNavigationEvent.asSharedFlow()
    /**
     * Navigation latch: while it is true, EnterPrivateRideMode ignores further events. It is reset
     * by handleExitRideRequestModeInternal, ResetPassengerFlowState, onPassengerRatingDismissed,
     * onPassengerFlowFinished, forcePassengerReset and resetPrivateRideNavigationStatus.
     */
    internal val _isPrivateRideNavigationInitiated = MutableStateFlow(false)

    // ID del viaje creado en Firestore.
    private val _createdRideId = MutableStateFlow<String?>(null)
    val createdRideId: StateFlow<String?> = _createdRideId.asStateFlow()

    // ID de la ruta a mostrar en el mapa maestro
    private val _routeIdToDisplayOnMap = MutableStateFlow<String?>(null)
    /**
     * The polyline collector in init draws only polylines whose route id equals this value.
     * handleDisplaySpecificPublicTransportRoute sets it, and the exit handlers set it to null.
     */
    val routeIdToDisplayOnMap: StateFlow<String?> = _routeIdToDisplayOnMap.asStateFlow()

    // Indica si el mapa en MasterRouteOverviewScreen
    // está en un modo que enfatiza la ruta específica.
    private val _isDisplayingSpecificRouteDetailView = MutableStateFlow(false)
    private val isDisplayingSpecificRouteDetailView: StateFlow<Boolean> =
        _isDisplayingSpecificRouteDetailView.asStateFlow()

    private val _driverStatusFromAuth = MutableStateFlow<UiDriverStatus?>(null)
    /**
     * Route code being watched for the master map. stopMasterDriverMonitoring sets it back to null
     * together with the driver list and the error.
     */
    internal val _routeCodeMasterIsMonitoring = MutableStateFlow<String?>(null)
    internal val _monitoredDriversForMasterMap = MutableStateFlow<List<DriverMapMarkerInfo>>(emptyList())
    val monitoredDriversForMasterMap: StateFlow<List<DriverMapMarkerInfo>> =
        _monitoredDriversForMasterMap.asStateFlow()
    internal val _masterMonitoringError = MutableStateFlow<String?>(null)
    val masterMonitoringError: StateFlow<String?> = _masterMonitoringError.asStateFlow()


    init {
        Log.d(TAG, "MainViewModel INIT.")
        viewModelScope.launch { // Este es para los flujos de datos generales
            val authStateFlow = firebaseAuth.getAuthStateFlow()
            // collectLatest cancels the handling of the previous user if a new auth value arrives
            // mid-way. Each emission resets userRole to UNKNOWN, and the real role arrives only
            // with the first users-document snapshot.
            authStateFlow.collectLatest { firebaseUser ->
                Log.i(
                    TAG,
                    "MainViewModel: (Collector de AuthState) Nuevo FirebaseUser recibido: UID=${firebaseUser?.uid ?: "NULL"}"
                )

                // Actualizar el UI State con el nuevo UID del usuario autenticado
                // y su rol determinado desde BuildConfig.
                _uiState.update { currentState ->
                    currentState.copy(
                        providedUserId = firebaseUser?.uid,
                        userRole = defaultUserRole()
                    )
                }

                // Signing in starts three independent loads: the users-document listener, FCM
                // token storage and the public route list. None of them waits for another.
                if (firebaseUser != null) {
                    // Si el usuario ha iniciado sesión:
                    Log.d(
                        TAG,
                        "MainViewModel: Usuario ${firebaseUser.uid} autenticado. Iniciando decisión de listener Firestore..."
                    )
                    // Any listener for a previous user is removed inside this call, so switching
                    // accounts leaves a single users listener.
                    loadAndObserveCurrentUserData(firebaseUser.uid)
                    storeFcmToken()

                    // The call does nothing when a route load is already in progress.
                    fetchAllPublicTransportRoutes()

                } else {
                    // Si el usuario ha cerrado sesión:
                    Log.w(
                        TAG,
                        "MainViewModel: FirebaseUser es null (no autenticado). Cancelando listeners."
                    )
                    // Removes every listener field, not just the user one, so the signed-out
                    // user's trip and request listeners stop too.
                    cancelAllFirestoreListeners()
                    stopMasterDriverMonitoring() // Limpiar monitoreo si no hay user
                    // Only these fields are reset. Everything else from the previous user stays in
                    // state until the next sign-in overwrites it.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            generalErrorMessage = "Usuario no autenticado.",
                            isDriverInActiveMode = false,
                            driverStatus = UiDriverStatus.UNKNOWN,
                            currentRoutePolyline = emptyList(),
                        )
                    }
                    _driverStatusFromAuth.value = UiDriverStatus.UNKNOWN
                }

            }
        }

        // This collector reads _uiState and writes back to it. It does not loop because the update
        // is skipped when the derived status already equals driverStatus. Example: ONLINE with
        // currentOperatingRouteId "r1" becomes ROUTE_ACTIVE_READY; on the next emission
        // ROUTE_ACTIVE_READY maps to itself, so nothing changes.
        viewModelScope.launch {
            // While isLoading is true or no uid is known, the status is forced to UNKNOWN whatever
            // the users listener wrote.
            _uiState.collectLatest { currentUiState ->
                val finalUiStatus = if (currentUiState.isLoading || currentUiState.providedUserId == null) {
                    // Si está cargando o no hay usuario, ponemos UNKNOWN deliberadamente.
                    UiDriverStatus.UNKNOWN
                } else {
                    // Combina el estado de Auth con la ruta activa del conductor.
                    mapDriverStatusToUiStatus(
                        authStatus = currentUiState.driverStatus,
                        activeRouteId = currentUiState.currentOperatingRouteId,
                        authUserExists = true
                    )
                }
                Log.d(
                    TAG,
                    "MainViewModel: Collector de estado UI Driver. Nuevo estado: $finalUiStatus"
                )
                // The comparison is made against the state inside update. That state may be newer
                // than currentUiState if another writer ran in between.
                _uiState.update { currentState ->
                    if (currentState.driverStatus == finalUiStatus) {
                        currentState // Si el estado combinado es el mismo, no actualizamos.
                    } else {
                        // isDriverInActiveMode is true only for the six route statuses. ONLINE,
                        // OFFLINE and the others give false.
                        val isActive = when (finalUiStatus) {
                            UiDriverStatus.ROUTE_ACTIVE_READY,
                            UiDriverStatus.IN_ROUTE,
                            UiDriverStatus.TRAFFIC_SELECTED,
                            UiDriverStatus.INCIDENTS_SELECTED,
                            UiDriverStatus.TRAFFIC_AND_INCIDENTS_SELECTED,
                            UiDriverStatus.PAUSED_ROUTE -> true

                            else -> false
                        }
                        currentState.copy(
                            driverStatus = finalUiStatus,
                            isDriverInActiveMode = isActive
                        )
                    }
                }
            }
        }

        // Recibe las polilíneas de ruta cargadas desde el bus
        viewModelScope.launch {
            Log.d(
                TAG,
                "[BUS_POLYLINE] MVM INIT: Suscribiéndose a routePolylinePointsLoaded del BUS."
            )
            // collectLatest drops the handling of an older point list as soon as a newer one
            // arrives.
            bus.routePolylinePointsLoaded.collectLatest { points ->
                // The bus carries only the points; they belong to the route id last posted to it.
                val loadedPolyline = LoadedRoutePolyline(bus.routeIdToLoad.replayCache.lastOrNull(), points)
                Log.i(
                    TAG,
                    "[BUS_POLYLINE] MVM Collector: EVENTO RECIBIDO! RouteId: ${loadedPolyline.routeId}, Puntos: ${loadedPolyline.points.size}"
                )
                val currentUiState = _uiState.value

                val masterRouteIdReference = _routeIdToDisplayOnMap.value
                Log.e(
                    "POLYLINE_DEBUG",
                    ">>>>>>>>> POLYLINE COLLECTOR: Ruta recibida del BUS tiene ID=${loadedPolyline.routeId} <<<<<<<<<<<"
                )
                Log.d(
                    "POLYLINE_DEBUG",
                    ">>>>>>>>>> POLYLINE COLLECTOR: El ID de ruta ESPERADO en _routeIdToDisplayOnMap es=${masterRouteIdReference} <<<<<<<<<<<"
                )
                // Plain equality, so null equals null: with no route set for display and no cached
                // id, the points are drawn. Example: cached "r2" against displayed "r5" is a
                // mismatch, and the points are ignored.
                val isForLatest = loadedPolyline.routeId == masterRouteIdReference
                Log.e(
                    "POLYLINE_DEBUG",
                    ">>>>>>>>>> POLYLINE COLLECTOR: ¿Los IDs son iguales? isForLatest=$isForLatest <<<<<<<<<<<"
                )
                Log.d(
                    TAG,
                    "[BUS_POLYLINE] MasterRefID: ${masterRouteIdReference ?: "NULL"}"
                )

                if (isForLatest) {
                    Log.i(
                        TAG,
                        "[BUS_POLYLINE] MATCH (MVM): Polilínea para ruta mostrada ${loadedPolyline.routeId} recibida."
                    )
                    // Only currentRoutePolyline is replaced; bounds and the selected route fields
                    // are not touched here.
                    _uiState.update {
                        it.copy(currentRoutePolyline = loadedPolyline.points)
                    }
                } else {
                    // El trazado actual se conserva aunque llegue otra ruta.
                    Log.d(
                        TAG,
                        "[BUS_POLYLINE] MISMATCH (MVM): Polilínea recibida ${loadedPolyline.routeId} no es para mostrada ${masterRouteIdReference ?: "NULL"}. Borrando mapa."
                    )
                }
            }
        }
    }

    /**
     * This is read live from FirebaseAuth. It can differ from uiState.providedUserId until the auth
     * collector has processed the change.
     */
    val currentUserId: String?
        get() = firebaseAuth.currentUser?.uid

    /**
     * An online driver with a route to operate is ready on it; every other status is kept. Without
     * a signed-in user the status is UNKNOWN.
     */
    private fun mapDriverStatusToUiStatus(authStatus: UiDriverStatus, activeRouteId: String?, authUserExists: Boolean): UiDriverStatus = when {
        !authUserExists -> UiDriverStatus.UNKNOWN
        // Example: ONLINE with activeRouteId "  " stays ONLINE, because isNullOrBlank treats
        // whitespace as blank. OFFLINE with a route id stays OFFLINE.
        authStatus == UiDriverStatus.ONLINE && !activeRouteId.isNullOrBlank() -> UiDriverStatus.ROUTE_ACTIVE_READY
        else -> authStatus
    }

    private fun createPrivateRideRequest(
        origin: GeoPoint,
        originAddress: String,
        destination: GeoPoint,
        destinationAddress: String,
        vehicleType: PrivateVehicleType,
        estimatedFare: Double
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSearchingForDriver = true, generalErrorMessage = null, isSubmittingRide = true) }

            val currentUser = firebaseAuth.currentUser
            if (currentUser == null) {
                _uiState.update {
                    it.copy(
                        generalErrorMessage = "Error: Usuario no autenticado.",
                        isSubmittingRide = false,
                        isSearchingForDriver = false
                    )
                }
                return@launch
            }

            val geohash = GeoHashUtils.encode(origin.latitude, origin.longitude, 9)

            val rideData = hashMapOf(
                "passengerId" to currentUser.uid,
                "passengerName" to (currentUser.displayName ?: "Usuario"),
                "status" to "pending_acceptance",
                "originLatLng" to origin,
                "originAddress" to originAddress,
                "destinationLatLng" to destination,
                "destinationAddress" to destinationAddress,
                "geohash" to geohash,
                "createdAt" to FieldValue.serverTimestamp(),
                "requestTimestamp" to FieldValue.serverTimestamp(),
                "vehicleType" to vehicleType.name,
                "vehicleTypeRequested" to vehicleType.name,
                "estimatedFare" to estimatedFare
            )

            firestore.collection("private_ride_requests")
                .add(rideData)
                .addOnSuccessListener { docRef ->
                    _createdRideId.update { docRef.id }
                }
                .addOnFailureListener { e ->
                    Log.e("MainViewModel", "MainViewModel: Error al crear la solicitud de viaje privado", e)
                    _uiState.update {
                        it.copy(
                            generalErrorMessage = "No se pudo crear la solicitud. Inténtalo de nuevo.",
                            isSubmittingRide = false,
                            isSearchingForDriver = false
                        )
                    }
                }
        }
    }

    fun clearCreatedRideId() {
        _createdRideId.value = null
    }
    
    /**
     * Watches the passenger's pending request document, and only two statuses act on it.
     * "accepted" hands over to listenToActiveTrip on the same document id; "expired" cancels
     * locally and then explains why. "pending_acceptance" and any other value are ignored, and a
     * listen error is only logged while the listener stays registered.
     */
    fun listenToRideRequestStatus(rideId: String) {
        // Any earlier request listener is removed first, so only one request is watched at a time.
        rideStatusListener?.remove()
        Log.d("MainViewModel", "Iniciando escucha de SOLICITUD para rideId: $rideId")
        rideStatusListener = firestore.collection("private_ride_requests").document(rideId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("MainViewModel", "Error escuchando solicitud $rideId:", error)
                    return@addSnapshotListener
                }

                if (snapshot != null && snapshot.exists()) {
                    val newStatus = snapshot.getString("status")
                    Log.i("MainViewModel", "Estado de solicitud cambió a: $newStatus")
                    
                    when (newStatus) {
                        "accepted" -> {
                            Log.i("MainViewModel", "¡Solicitud ACEPTADA! Cambiando a escucha de VIAJE ACTIVO.")
                            _uiState.update { it.copy(isSearchingForDriver = false) }
                            // This removes the very listener that is running. The trip listener
                            // started next takes over the same document.
                            stopListeningToRideStatus()
                            listenToActiveTrip(rideId)
                        }
                        "expired" -> {
                            // CancelRideRequest runs handleExitRideRequestModeInternal, which
                            // clears generalErrorMessage. The expiry message is written afterwards
                            // in a coroutine, so the reset does not wipe it.
                            onEvent(MainMapEvent.CancelRideRequest)
                            viewModelScope.launch { handleExpiredRideRequest(this@MainViewModel) }
                        }
                    }
                } else {
                    Log.w("MainViewModel", "El documento de la solicitud $rideId ya no existe.")
                    // A deleted request document ends the search the same way a cancel does: the
                    // listener stops, ride mode is reset and the screen pops.
                    onEvent(MainMapEvent.CancelRideRequest)
                }
            }
    }

    /**
     * Passenger view of the accepted trip. Each snapshot updates currentTripDetails (accepted,
     * ongoing), ends the flow (completed, cancelled), or is ignored (any other status). A listen
     * error, a missing document or a mapping failure all end the flow through
     * onPassengerFlowFinished.
     */
    private fun listenToActiveTrip(tripId: String) {
        // Removed before reassigning, so a previous trip's listener stops writing
        // currentTripDetails.
        activeTripListener?.remove()
        activeTripListener = null
        Log.i("MainViewModel", "Iniciando escucha de VIAJE ACTIVO para Pasajero: $tripId")
        activeTripListener = firestore.collection("private_ride_requests").document(tripId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("MainViewModel", "Error escuchando viaje activo (pasajero) $tripId", error)
                    onPassengerFlowFinished()
                    return@addSnapshotListener
                }

                if (snapshot != null && snapshot.exists()) {
                    // The id comes from the snapshot, so currentTripDetails and completedTripForRating
                    // always carry the document id. If mapping fails, the flow ends as if the trip
                    // were gone.
                    val updatedTrip = snapshot.toObject(Trip::class.java)?.copy(id = snapshot.id)
                    if (updatedTrip == null) {
                        onPassengerFlowFinished()
                        return@addSnapshotListener
                    }

                    // Lowercased first, so "COMPLETED" and "completed" are handled alike. Example:
                    // "cancelled_by_driver" takes the cancelled path, while "pending_acceptance"
                    // matches no branch and changes nothing.
                    val status = updatedTrip.status.lowercase()
                    when {
                        // Any status starting with "cancelled" ends the trip, like "completed"
                        status == "completed" || status.startsWith("cancelled") -> {
                            Log.i("MainViewModel", "[PASAJERO] Viaje finalizado o cancelado. Deteniendo listener y preparando UI final.")
                            // The listener removes itself on a final status, so later edits to the
                            // document trigger nothing here.
                            activeTripListener?.remove()
                            activeTripListener = null
                            
                            if (status == "completed") {
                                // A completed trip is kept for the rating sheet. Its final cleanup
                                // waits for onPassengerRatingDismissed.
                                _uiState.update { it.copy(completedTripForRating = updatedTrip, showPassengerRatingSheet = true, isSearchingForDriver = false) }
                            } else {
                                // A cancelled trip clears the trip fields and sets the message
                                // before onPassengerFlowFinished resets the latch.
                                viewModelScope.launch { handleActiveTripFinished(this@MainViewModel) }
                            }
                        }
                        status == "accepted" || status == "ongoing" -> {
                            _uiState.update { it.copy(currentTripDetails = updatedTrip, isSearchingForDriver = false) }
                        }
                    }
                } else {
                    Log.w("MainViewModel", "El documento del viaje $tripId ya no existe. Limpiando flujo del pasajero.")
                    onPassengerFlowFinished()
                }
            }
    }

    /**
     * Calling it with no listener registered does nothing.
     */
    fun stopListeningToRideStatus() {
        Log.d("MainViewModel", "MainViewModel deteniendo la escucha de estado del viaje.")
        rideStatusListener?.remove()
        rideStatusListener = null
    }

    /**
     * Only currentLocation changes here. userLocation, which the fare and request code read, comes
     * from fetchDeviceLocationInternal, and nothing is written to Firestore.
     */
    fun onLocationUpdate(location: Location) {
        val geoPoint = GeoPoint(location.latitude, location.longitude)
        _uiState.update { it.copy(currentLocation = geoPoint) }
        Log.d("MainViewModel", "[DriverConsoleLink] Ubicación enviada al link: $geoPoint")
    }

    /**
     * Launching lets non-suspending callers, such as snapshot callbacks, send events. The
     * coroutine then waits on the unbuffered channel until the screen takes the event.
     */
    internal fun sendUiEvent(event: UiEvent) {
        viewModelScope.launch {
            _uiEvent.send(event)
        }
    }

    /**
     * Image post with moderation. A PENDING status document is written, then the image is uploaded
     * with the moderation id in its metadata, then the status document is watched. APPROVED
     * creates the post; REJECTED and FAILED show a toast. A timeout job runs alongside the whole
     * process and is cancelled in each of those outcomes and on failure.
     */
    fun uploadImageAndCreatePost(imageUri: Uri, postText: String, authorId: String) {
        viewModelScope.launch {
            // 1. Generar rutas y ID de forma síncrona
            val moderationId = Firebase.firestore.collection("image_moderation_status").document().id
            // A random UUID names each upload, so uploads do not reuse a storage path.
            val storageRef = Firebase.storage.reference.child("posts_images/${UUID.randomUUID()}")

            // 2. Definir variables y job para el temporizador
            val listenerToRemove = Ref.ObjectRef<ListenerRegistration?>()
            sendUiEvent(UiEvent.ShowToast("Iniciando subida de imagen..."))

            // Temporizador que vigila el proceso de moderación
            val timeoutJob = viewModelScope.launch {
                ModerationTimeoutAction(listenerToRemove, moderationId, this@MainViewModel).run()
            }

            try {
                // 3. Crear el estado inicial en el buzón
                val initialData = mapOf(
                    "status" to "PENDING",
                    "createdAt" to FieldValue.serverTimestamp()
                )
                // The status document exists before the upload starts.
                Firebase.firestore.collection("image_moderation_status").document(moderationId).set(initialData).await()

                // 4. Definir metadata con el ID de moderación
                val metadata = storageMetadata(ModerationMetadataBuilder(moderationId))

                // 5. Subir el archivo, Esperando a que la subida iniciada termine antes de continuar.
                storageRef.putFile(imageUri, metadata).await()
                Log.d("MainViewModel", "Imagen subida. Escuchando estado de moderación para ID: $moderationId")

                // 6. Escuchar el buzón.
                listenerToRemove.element = Firebase.firestore.collection("image_moderation_status").document(moderationId)
                    .addSnapshotListener { snapshot, error ->
                        if (error != null) {
                            timeoutJob.cancel()
                            Log.e("MainViewModel", "Error escuchando estado de moderación", error)
                            sendUiEvent(UiEvent.ShowToast("Error en el proceso de moderación."))
                            listenerToRemove.element?.remove()
                            return@addSnapshotListener
                        }

                        // Status strings are matched exactly. A missing or unknown status falls
                        // through every branch, and the listener stays until the timeout job acts.
                        when (snapshot?.getString("status")) {
                            "APPROVED" -> {
                                timeoutJob.cancel() // ¡Éxito! Cancelamos el temporizador.
                                Log.i("MainViewModel", "¡Imagen APROBADA! Creando el post...")
                                // The listener is removed before the post is created in a separate
                                // coroutine, so no later snapshot reaches this callback.
                                listenerToRemove.element?.remove()
                                viewModelScope.launch {
                                    CreatePostAfterUpload(storageRef, postText, authorId, this@MainViewModel).run()
                                }
                            }
                            "REJECTED" -> {
                                timeoutJob.cancel()
                                Log.w("MainViewModel", "Imagen RECHAZADA por moderación.")
                                sendUiEvent(UiEvent.ShowToast("La imagen fue rechazada."))
                                listenerToRemove.element?.remove()
                            }
                            "FAILED" -> {
                                timeoutJob.cancel()
                                Log.e("MainViewModel", "El proceso de moderación FALLÓ.")
                                sendUiEvent(UiEvent.ShowToast("Ocurrió un error al procesar la imagen."))
                                listenerToRemove.element?.remove()
                            }
                            "PENDING" -> { Log.d("MainViewModel", "Moderación en progreso... (Esperando)") }
                        }
                    }
            } catch (e: Exception) {
                // A failed status write or upload lands here, usually before element was assigned,
                // hence the ?.remove().
                timeoutJob.cancel()
                Log.e("MainViewModel", "Error durante la subida de imagen o creación de estado", e)
                sendUiEvent(UiEvent.ShowToast("Error al subir la imagen."))
                listenerToRemove.element?.remove()
            }
        }
    }

    private fun startMasterDriverMonitoring(routeCode: String) {
        if (routeCode.isBlank()) {
            Log.w("MainViewModel", "startMasterDriverMonitoring: routeCode está vacío. No se puede iniciar el monitoreo.")
            _masterMonitoringError.value = "Código de ruta inválido para monitorear."
            _monitoredDriversForMasterMap.value = emptyList()
            _routeCodeMasterIsMonitoring.value = null
            return
        }

        Log.d("MainViewModel", "startMasterDriverMonitoring: Iniciando observación de conductores ONLINE para la ruta: $routeCode")

        // Resetear estado de error y poner el código de ruta en monitoreo
        _masterMonitoringError.value = null
        _routeCodeMasterIsMonitoring.value = routeCode

        viewModelScope.launch {
            // With collectLatest, a new driver list cancels the result handler still running for the
            // previous one.
            userRepository.getOnlineDriversForRouteFlow(routeCode = routeCode)
                .catch { e -> handleMasterMonitoringError(this@MainViewModel, routeCode, e) }
                .collectLatest { result -> StartMasterDriverMonitoringResultHandler(this@MainViewModel, routeCode).handle(result) }
        }
    }

    /**
     * Resets the three master-map flows together. The auth collector calls it when the user signs
     * out.
     */
    private fun stopMasterDriverMonitoring() {
        Log.d("MainViewModel", "stopMasterDriverMonitoring: Deteniendo observación de conductores.")
        _routeCodeMasterIsMonitoring.value = null
        _monitoredDriversForMasterMap.value = emptyList()
        _masterMonitoringError.value = null
    }

    /**
     * Trip observer started from the users listener when activeTripId changes, and from
     * SetActivePrivateTrip. Each snapshot, or error, is handed to ActiveTripObserver in its own
     * coroutine.
     */
    private fun observeActiveTrip(userId: String, activeTripId: String) {
        // The old trip and other-party listeners are removed first, so switching trips drops the
        // previous trip's updates.
        tripObserverListener?.remove()
        otherPartyLocationListener?.remove()
        otherPartyLocationListener = null

        Log.i("MainViewModel", "[TRIP_OBSERVER] INICIANDO ESCUCHA para Viaje ID: $activeTripId (Usuario: $userId)")

        // currentTripId is set before the listener is attached, so state already names the trip
        // when the first snapshot arrives.
        _uiState.update { it.copy(currentTripId = activeTripId) }

        tripObserverListener = firestore.collection("private_ride_requests")
            .document(activeTripId)
            .addSnapshotListener { snapshot, error ->
                viewModelScope.launch { ActiveTripObserver(this@MainViewModel, userId, activeTripId, snapshot, error).observe() }
            }
    }

    /**
     * Moves the current trip to ONGOING in Firestore. The local status is not set here; it arrives
     * through the trip listener.
     */
    fun startActiveTrip() {
        val currentTrip = _uiState.value.currentTripDetails
        if (currentTrip == null) {
            Log.e("MainViewModel", "startActiveTrip: Se intentó iniciar un viaje pero currentTripDetails es nulo.")
            return
        }

        val rideId = currentTrip.id
        if (rideId.isNullOrBlank()) {
            Log.e("MainViewModel", "startActiveTrip: El ID del viaje es nulo o está vacío.")
            return
        }

        Log.i("MainViewModel", "Iniciando viaje activo (ID: $rideId)")

        // destinationLatLng is set before the write and is kept if the write fails; only
        // generalErrorMessage reports the failure.
        _uiState.update {
            it.copy(
                destinationLatLng = currentTrip.destinationLatLng?.toLatLng(),
            )
        }

        viewModelScope.launch {
            try {
                firestore.collection("private_ride_requests").document(rideId)
                    .update("status", TripStatus.ONGOING.value).await()
                Log.i("MainViewModel", "startActiveTrip: Estado actualizado a ONGOING en Firestore para $rideId.")
            } catch (e: Exception) {
                _uiState.update { it.copy(generalErrorMessage = "Error al iniciar el viaje.") }
                Log.e("MainViewModel", "Error al actualizar el estado del viaje a ONGOING", e)
            }
        }
    }

    /**
     * Driver ends the trip in one batch, then resets the local driver flow and opens the rating
     * screen for this ride.
     */
    fun completeActiveTrip() {
        val currentTrip = _uiState.value.currentTripDetails
        if (currentTrip == null) {
            Log.e("MainViewModel", "completeActiveTrip: Se intentó completar un viaje pero currentTripDetails es nulo.")
            return
        }

        val rideId = currentTrip.id
        val driverId = currentTrip.driverId
        val passengerId = currentTrip.passengerId

        // All three ids must be present, because the batch clears activeTripId on both the driver
        // and the passenger documents.
        if (rideId.isNullOrBlank() || driverId.isNullOrBlank() || passengerId.isNullOrBlank()) {
            Log.e("MainViewModel", "completeActiveTrip: Faltan IDs cruciales. rideId=$rideId, driverId=$driverId, passengerId=$passengerId")
            _uiState.update { it.copy(generalErrorMessage = "Error de datos al finalizar el viaje.") }
            return
        }

        Log.i("MainViewModel", "Iniciando proceso para completar viaje (ID: $rideId) para Conductor: $driverId y Pasajero: $passengerId")

        viewModelScope.launch {
            try {
                val tripRef = firestore.collection("private_ride_requests").document(rideId)
                val driverRef = firestore.collection("users").document(driverId)
                val passengerRef = firestore.collection("users").document(passengerId)

                // A batch commits its three updates together or not at all. The trip is therefore
                // never marked completed while either user still points at it.
                firestore.runBatch { batch ->

                    batch.update(tripRef, "status", TripStatus.COMPLETED.value)

                    batch.update(driverRef, "activeTripId", null)

                    batch.update(passengerRef, "activeTripId", null)

                }.await()


                Log.i("MainViewModel", "¡VICTORIA EN BATCH! Viaje $rideId completado exitosamente en el servidor.")

                Log.d("MainViewModel", "Servidor actualizado. Disparando ResetDriverFlowState para limpiar la UI local.")
                // Runs only after the server accepted the batch. It drops the trip listener and
                // restarts the request radar when the driver is still online.
                onEvent(MainMapEvent.ResetDriverFlowState)
                // The driver rates his passenger next.
                sendUiEvent(UiEvent.Navigate("trip_rating_screen/$rideId"))

            } catch (e: Exception) {
                // On failure nothing local is reset; the trip stays in currentTripDetails, so the
                // action can be repeated.
                _uiState.update { it.copy(generalErrorMessage = "Error al completar el viaje.") }
                Log.e("MainViewModel", "Error en el batch para completar el viaje $rideId", e)
            }
        }
    }

    /**
     * Driver acceptance through a batch in processAcceptedRide. isSubmittingRide stays true until
     * that batch finishes, and onSuccessNavigation runs only after the server accepted it.
     */
    fun acceptPrivateRide(
        rideRequest: PrivateRideRequest,
        driverProfile: UserProfile,
        onSuccessNavigation: () -> Unit
    ) {
        val rideId = rideRequest.id
        val driverId = driverProfile.uid
        val passengerId = rideRequest.passengerId

        // With any id missing, nothing is written and this error replaces any previous message.
        if (rideId.isNullOrBlank() || driverId.isNullOrBlank() || passengerId.isNullOrBlank()) {
            val errorMsg = "Error crítico: Faltan IDs para aceptar el viaje."
            Log.e("MainViewModel", "$errorMsg - RideID: $rideId, DriverID: $driverId, PassengerID: $passengerId")
            _uiState.update {
                it.copy(
                    isSubmittingRide = false,
                    generalErrorMessage = errorMsg
                )
            }
            return
        }

        _uiState.update { it.copy(isSubmittingRide = true) }

        Log.i("MainViewModel", "Aceptando viaje $rideId...")

        viewModelScope.launch {
            processAcceptedRide(
                driverId,
                driverProfile,
                this@MainViewModel,
                rideId,
                passengerId,
                onSuccessNavigation
            )
        }
    }

    /**
     * Accepts the request as the signed-in driver whose profile is in the state, then returns to the
     * previous screen.
     */
    fun acceptRideRequest(request: PrivateRideRequest) {
        // Without a profile in state, the call returns silently.
        val driverProfile = _uiState.value.currentUser ?: return
        acceptPrivateRide(request, driverProfile) { sendUiEvent(UiEvent.NavigateUp) }
    }

    /**
     * Clears the viewed request and lowers isSubmittingRide in one call.
     */
    fun clearRideRequestSubmissionState() {
        _viewedRideRequestDetails.value = null
        _uiState.update { it.copy(isSubmittingRide = false) }
    }

    /**
     * With a trip in progress the driver goes to its detail; otherwise back to the previous screen.
     */
    fun navigateBackOrToActiveRide(navController: NavController) {
        val activeTripId = _uiState.value.currentTripDetails?.id
        // Pops when there is no active trip, or when the screen on top already shows that trip.
        // Example: active id "abc" with a detail screen for "abc" pops; a detail screen for "xyz"
        // navigates to "abc".
        if (activeTripId.isNullOrBlank() || navController.currentBackStackEntry?.arguments?.getString("rideRequestId") == activeTripId) {
            navController.popBackStack()
        } else {
            // popUpTo the start destination removes every screen above it before the trip screen
            // is pushed.
            navController.navigate("ride_request_detail_screen/$activeTripId") { popUpTo(navController.graph.startDestinationId) }
        }
    }

    /**
     * Removes six listener fields and sets each to null. The master-monitoring flows and
     * activeDriverTrip are not touched; stopMasterDriverMonitoring handles the former.
     */
    internal fun cancelAllFirestoreListeners() {
        Log.d("MainViewModel", "Cancelando TODOS los listeners de Firestore.")

        // --- Listeners generales de la app ---
        userDataListenerRegistration?.remove()
        userDataListenerRegistration = null

        rideRequestsListener?.remove()
        rideRequestsListener = null

        // --- Listeners del viaje privado ---
        activeTripListener?.remove()
        activeTripListener = null

        rideStatusListener?.remove()
        rideStatusListener = null

        tripObserverListener?.remove()
        tripObserverListener = null

        otherPartyLocationListener?.remove()
        otherPartyLocationListener = null


        Log.d("MainViewModel", "Listener de 'otherPartyLocation' cancelado.")
    }

    /**
     * Carga los detalles de una solicitud de viaje desde Firestore para mostrarla en la UI.
     */
    fun loadRideRequestDetails(rideId: String) {
        // A blank id, or the id already shown, returns at once without touching the loading flag.
        if (rideId.isBlank() || _viewedRideRequestDetails.value?.id == rideId) return // Evitar recargas innecesarias

        Log.d(TAG, "MainViewModel: Cargando detalles para rideId: $rideId")
        _isLoadingRideDetails.value = true
        // Runs on IO; MutableStateFlow values can be set from any thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val documentSnapshot = firestore.collection("private_ride_requests").document(rideId).get().await()
                if (documentSnapshot.exists()) {
                    // The document id is not a stored field, so it is copied onto the mapped
                    // object.
                    val ride = documentSnapshot.toObject(PrivateRideRequest::class.java)?.apply {
                        id = documentSnapshot.id
                    }
                    _viewedRideRequestDetails.value = ride
                } else {
                    _viewedRideRequestDetails.value = null // Solicitud no encontrada
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando RideRequestDetails", e)
                _viewedRideRequestDetails.value = null
            } finally {
                // In finally, so the loading flag is cleared whether the read succeeded, found
                // nothing or threw.
                _isLoadingRideDetails.value = false
            }
        }
    }

    /**
     * Driver radar: a live query for pending requests of the driver's vehicle type in the same
     * five-character geohash cell. Its checks run in order: no listener already set, a profile in
     * state, a non-blank effectiveVehicleType that maps to a type other than NONE, then a
     * userLocation. Each failed check only logs and returns.
     */
    fun startListeningForRideRequests() {
        // --- GUARDA DE SEGURIDAD #1 ---
        // Si ya estamos escuchando, no hacemos nada para evitar duplicados.
        if (rideRequestsListener != null) {
            Log.d(TAG, "startListeningForRideRequests: El listener ya está activo, no se reinicia.")
            return
        }

        // --- GUARDAS DE SEGURIDAD #2, #3, #4 ---
        // Obtenemos los datos necesarios desde el estado de la UI.
        val currentUserProfile = uiState.value.currentUser
        if (currentUserProfile == null) {
            Log.e(TAG, "startListeningForRideRequests: Fallo crítico. currentUser es nulo. No se puede iniciar la escucha.")
            return
        }
        Log.d(TAG, "startListeningForRideRequests: Iniciando para el perfil UID: ${currentUserProfile.uid}")
        // 2. Obtener el tipo de vehículo efectivo del perfil.
        val driverVehicleTypeString = currentUserProfile.effectiveVehicleType

        // 3. Obtener la ubicación actual del conductor desde el estado de la UI.
        val currentDriverLocation = uiState.value.userLocation

        if (driverVehicleTypeString.isNullOrBlank()) {
            Log.w(TAG, "startListeningForRideRequests: 'effectiveVehicleType' del perfil es nulo o vacío. No se puede escuchar.")
            return
        }

        // 2. Convertir el texto a nuestro tipo enum seguro.
        val driverVehicleTypeEnum = PrivateVehicleType.fromString(driverVehicleTypeString)
        if (driverVehicleTypeEnum == PrivateVehicleType.NONE) {
            Log.w(TAG, "startListeningForRideRequests: Tipo de vehículo '$driverVehicleTypeString' no es válido. No se puede escuchar.")
            return
        }

        // 3. Verificar la ubicación actual del conductor.
        if (currentDriverLocation == null) {
            Log.w(TAG, "startListeningForRideRequests: Ubicación del conductor es nula en el ViewModel. No se puede escuchar.")
            return
        }

        // --- SI PASAMOS TODAS LAS GUARDAS, INICIAMOS LA ESCUCHA ---
        Log.i(TAG, "¡ÉXITO! INICIANDO ESCUCHA con GEOHASH para tipo de vehículo: ${driverVehicleTypeEnum.name} en la ubicación: $currentDriverLocation.")

        // --- Define el área de búsqueda basada en la ubicación ---
        val centerGeohash = GeoHashUtils.encode(currentDriverLocation.latitude, currentDriverLocation.longitude, 9)
        // Example: a nine-character hash such as "d2g6fxyzq" searches the prefix "d2g6f". A
        // five-character geohash cell is roughly 4.9 km on a side. Only requests whose own geohash
        // starts with the same five characters match, even if a request just across the cell edge
        // is closer.
        val searchGeohashPrefix = centerGeohash.substring(0, 5)
        // Límite superior que incluye todos los geohashes que empiezan por el prefijo
        val searchGeohashEnd = searchGeohashPrefix + "\uf8ff"

        // The query combines equality filters on status and vehicleType with a range on geohash.
        // Firestore requires the first orderBy to be the range field, and this combination needs a
        // composite index.
        Log.d(TAG, "Buscando viajes en Firestore con geohash que empiece por: '$searchGeohashPrefix'")

        // --- Consulta de solicitudes pendientes en el área ---
        val query = firestore.collection("private_ride_requests")
            .whereEqualTo("status", "pending_acceptance")
            .whereEqualTo("vehicleType", driverVehicleTypeEnum.name)
            .whereGreaterThanOrEqualTo("geohash", searchGeohashPrefix)
            .whereLessThan("geohash", searchGeohashEnd)
            .orderBy("geohash")
            .orderBy("requestTimestamp", Query.Direction.DESCENDING)

        // Stored in the field the first guard checks, so a second call while this listener is live
        // returns early.
        rideRequestsListener = query.addSnapshotListener { snapshots, error ->
            if (error != null) {
                Log.e(TAG, "Error crítico en el listener de ride_requests.", error)
                _availableRideRequests.value = emptyList()
                return@addSnapshotListener
            }

            // Each document is mapped on its own. One that fails to deserialize is dropped instead
            // of emptying the whole list.
            val requests = snapshots?.documents?.mapNotNull { doc ->
                try {
                    doc.toObject(PrivateRideRequest::class.java)?.apply { id = doc.id }
                } catch (e: Exception) {
                    Log.e(TAG, "Error al deserializar el documento de ride request: ${doc.id}", e)
                    null
                }
            } ?: emptyList()

            // ----- LOG FINAL: CONFIRMACIÓN DE DATOS RECIBIDOS -----
            if (requests.isNotEmpty()) {
                Log.i(TAG, "¡SOLICITUDES ENCONTRADAS! Se recibieron ${requests.size} solicitudes de viaje en el área.")
            } else {
                Log.d(TAG, "Listener activo, pero no hay solicitudes de viaje disponibles en el área por ahora.")
            }

            _availableRideRequests.value = requests
        }
    }

    /**
     * Setting the field to null lets the next startListeningForRideRequests pass its first guard.
     */
    fun stopListeningForRideRequests() {
        rideRequestsListener?.remove()
        rideRequestsListener = null
        // Limpia las solicitudes para que la UI deje de mostrar los marcadores.
        _availableRideRequests.value = emptyList()
        Log.d(TAG, "Se detuvo la escucha de solicitudes de viaje.")
    }


    // Mapea PublicTransportRouteDTO al RouteInfo de la app
    private fun PublicTransportRouteDTO.toAppRouteInfo(): RouteInfo {
        val mappedId = this.id ?: run {
            // Manejo si el ID de la DTO es nulo
            Log.e("MainViewModel", "ID de DTO es nulo para nombre '${this.name}', usando placeholder.")
            "ID_INVALIDO_${System.nanoTime()}" // Genera un ID único para DTOs sin ID
        }
        val mappedName = this.name ?: "Ruta sin nombre" // Si el nombre de DTO es nulo

        // Carries code, rif and color straight across. This is the mapping used for the sheet
        // right after a fetch.
        return RouteInfo(
            id = mappedId,
            name = mappedName,
            code = this.code,
            masterRif = this.rif,
            colorHex = this.color
        )
    }

    /**
     * The users listener calls this on every snapshot of a MASTER. This guard keeps a new load
     * from starting while one runs, or once the route id for this same uid is known.
     */
    private fun fetchAdministeredRouteForMaster(masterUserId: String) {
        if (uiState.value.isLoadingAdministeredRouteId || (uiState.value.administeredRouteIdForMaster != null && uiState.value.providedUserId == masterUserId)) {
            Log.d(TAG, "fetchAdministeredRouteForMaster: Ya cargando o ya se tiene la ruta para MASTER $masterUserId.")
            return
        }

        Log.d(TAG, "MASTER $masterUserId: Iniciando búsqueda de su ruta administrada.")
        // The old id is cleared before loading, so a previous master's route is not shown while
        // the new one loads.
        _uiState.update {
            it.copy(
                administeredRouteIdForMaster = null,
                isLoadingAdministeredRouteId = true,
            )
        }

        // Callback-based. On failure the id stays null with loading false, so the next users
        // snapshot tries again.
        userRepository.getAdministeredRouteIdForMaster(
            masterUserId = masterUserId,
            onSuccess = { routeId ->
                Log.i(TAG, "MASTER $masterUserId: algo se hizo.")
                _uiState.update { it.copy(administeredRouteIdForMaster = routeId, isLoadingAdministeredRouteId = false) }
            },
            onFailure = { e ->
                Log.e(TAG, "MASTER $masterUserId: Error al buscar su ruta administrada.", e)
                _uiState.update {
                    it.copy(
                        isLoadingAdministeredRouteId = false, // Terminó la carga (con error)
                    )
                }
            }
        )
    }
    /**
     * Fire and forget: loadPublicTransportRoute runs in a new coroutine, and nothing waits for it.
     */
    fun onPublicTransportRouteSelected(routeId: String?) {
        viewModelScope.launch {
            loadPublicTransportRoute(routeId)
        }
    }

    /**
     * State is cleared first and the bus is told afterwards, inside one coroutine, so that order
     * holds.
     */
    fun onRouteDetailSheetDismissedOrDeselected() {
        viewModelScope.launch {
            Log.d(TAG, "MVM: BottomSheet cerrado o ruta deseleccionada. Limpiando estado de MVM y notificando al BUS.")
            _uiState.update { currentState ->
                currentState.copy(
                    selectedPublicTransportRouteId = null,
                    selectedPublicTransportRouteDetails = null,
                    selectedPublicTransportRouteStops = emptyList(),
                    selectedRoutePolyline = null,
                )
            }
            bus.clearPolyline() // Notificar al bus que ninguna ruta debe cargarse
        }

    }

    /**
     * Live copy of users/{uid} into state: profile, role, online flag, sub-role and route, then
     * the active trip. A MASTER also triggers the administered-route lookup, and a new
     * activeTripId starts observeActiveTrip. A deleted user document removes every listener and
     * rebuilds state from defaults.
     */
    private fun loadAndObserveCurrentUserData(userId: String) {
        Log.d(TAG, "L&ODCU: INICIANDO para UID: $userId. Cancelando listeners previos si existen.")
        userDataListenerRegistration?.remove()
        userDataListenerRegistration = null

        userDataListenerRegistration = firestore.collection("users").document(userId)
            .addSnapshotListener { document, error ->
                if (error != null) {
                    // A listen error keeps the state from the last good snapshot.
                    Log.e(TAG, "L&ODCU: Error en el listener de datos para $userId", error)
                    return@addSnapshotListener
                }

                if (document != null && document.exists()) {
                    Log.d(TAG, "L&ODCU: Recibido snapshot para $userId.")
                    // If mapping throws or yields null, a bare UserProfile with only the uid is
                    // used; copy(uid = document.id) makes the uid match the document either way.
                    // After that, a non-blank profileImageUrl field in the document replaces the
                    // mapped URL, and a blank one keeps it.
                    val userProfile = try {
                        document.toObject(UserProfile::class.java)?.copy(uid = document.id)
                    } catch (e: Exception) {
                        Log.e(TAG, "L&ODCU: Fallo en CustomClassMapper. Creando UserProfile vacío.", e)
                        null
                    } ?: UserProfile(uid = document.id)

                    // Priorizamos la URL de Firestore si no está vacía.
                    val finalProfile = userProfile.copy(
                        profileImageUrl = document.getString("profileImageUrl")?.takeIf { it.isNotBlank() }
                            ?: userProfile.profileImageUrl // Mantiene la URL de CustomClassMapper si Firestore no tiene una válida.
                    )

                    val role = UserRole.fromString(finalProfile.role)
                    // A missing isOnline field reads as offline.
                    val isDriverOnline = document.getBoolean("isOnline") ?: false
                    Log.d(TAG, "LÃODCU: Procesando perfil final. Rol: $role, Online: $isDriverOnline, URL Imagen: ${finalProfile.profileImageUrl}")

                    // driverStatus written here is only ONLINE or OFFLINE. The status collector in
                    // init turns ONLINE into ROUTE_ACTIVE_READY when a route is active.
                    _uiState.update { currentState ->
                        currentState.copy(
                            currentUserName = finalProfile.uid,
                            currentUser = finalProfile,
                            userRole = role,
                            driverStatus = if (isDriverOnline) UiDriverStatus.ONLINE else UiDriverStatus.OFFLINE,
                            isDriverOnline = isDriverOnline,
                            publicDriverSubRole = finalProfile.publicDriverSubRole,
                            canUserCreateAdsForBusiness = role.isDriver,
                            associatedRouteId = finalProfile.associatedRouteId
                        )
                    }
                    // Exact, case-sensitive match on "MASTER".
                    if (finalProfile.publicDriverSubRole == "MASTER") fetchAdministeredRouteForMaster(userId)

                    val activeTripId = document.getString("activeTripId")
                    // Only a change of id restarts the observer. Example: currentTripId "t1" and a
                    // snapshot with "t1" does nothing, while "t2" switches observation to t2.
                    if (!activeTripId.isNullOrBlank() && activeTripId != _uiState.value.currentTripId) {
                        Log.i(TAG, "L&ODCU: Viaje activo $activeTripId detectado. Recuperando...")
                        observeActiveTrip(userId, activeTripId)
                    } else if (activeTripId.isNullOrBlank() && _uiState.value.currentTripId != null) {
                        Log.d(TAG, "L&ODCU: activeTripId es nulo en Firestore. El viaje probablemente terminó. Dejando que el listener del viaje limpie el estado.")
                    }

                } else {
                    Log.w(TAG, "L&ODCU: El documento del usuario $userId ya no existe o es nulo.")
                    // This removes the current listener too, so no further snapshot is delivered.
                    // State is rebuilt from MainMapUiState defaults, with only the default role
                    // set.
                    cancelAllFirestoreListeners()
                    _uiState.update { MainMapUiState(userRole = defaultUserRole()) }
                }
            }
    }

    /**
     * Final passenger cleanup after rating, in order: navigate up, reset the trip state and the
     * navigation latch, then clear activeTripId on the server. Without a signed-in user nothing
     * happens, not even navigation.
     */
    fun onPassengerRatingDismissed() {
        Log.d(TAG, "onPassengerRatingDismissed: INVOCADO para la limpieza final del pasajero.")
        val passengerId = currentUserId ?: return

        viewModelScope.launch {
            // --- PASO 1: Emitir evento de navegación ---
            Log.d(TAG, "onPassengerRatingDismissed: PASO 1 - Emitiendo UiEvent.NavigateUp.")
            // send suspends until the screen takes the event, so the steps below run only after
            // navigation was handed over. The delay then adds 100 ms before state is cleared.
            _uiEvent.send(UiEvent.NavigateUp)

            // --- PASO 2: Pequeño delay ---
            delay(100)

            // --- PASO 3: Limpiar el estado GLOBAL de la app ---
            _uiState.update {
                it.copy(
                    showPassengerRatingSheet = false,
                    tripForRating = null,
                    currentTripId = null,
                    currentTripDetails = null,
                    showRideNotConfirmedDialog = false,
                    rideNotConfirmedDialogDetails = null
                )
            }
            Log.d(TAG, "onPassengerRatingDismissed: PASO 3 - Estado GLOBAL limpiado de forma segura.")

            // --- PASO 4: DESBLOQUEAR EL PATRÓN DE NAVEGACIÓN DEL VIEWMODEL ---
            _isPrivateRideNavigationInitiated.value = false
            Log.i(TAG, "onPassengerRatingDismissed: ¡CERROJO DESBLOQUEADO! _isPrivateRideNavigationInitiated reseteado a false.")

            // --- PASO 5: Limpiar el campo activeTripId en Firestore ---
            try {
                // The server write comes last. If it fails, local state is already reset and only
                // a log records the failure.
                firestore.collection("users").document(passengerId).update("activeTripId", null).await()
                Log.i(TAG, "onPassengerRatingDismissed: 'activeTripId' limpiado en Firestore.")
            } catch (e: Exception) {
                Log.e(TAG, "onPassengerRatingDismissed: Falló al limpiar 'activeTripId' en Firestore.", e)
            }
        }
    }

    /**
     * Each call starts another collector that lives until the view model is cleared.
     * canCreateRides uses the role at the moment each status arrives, so a later role change alone
     * does not recompute it.
     */
    fun observeDriverStatusUpdates(driverStatusFlowFromAuth: StateFlow<DriverStatus>) {
        viewModelScope.launch {
            driverStatusFlowFromAuth.collectLatest { status ->
                _uiState.update { state ->
                    val canCreate = state.userRole.isDriver && status == DriverStatus.ONLINE
                    state.copy(canCreateRides = canCreate)
                }
            }
        }
    }

    /**
     * Returns UNKNOWN every time. The initial state, each auth change and the missing-document
     * reset use it; the real role comes from the users document.
     */
    private fun defaultUserRole(): UserRole {
        Log.d(TAG, "determineUserRoleFromBuildConfig: No longer using BuildConfig. Defaulting to UNKNOWN.")
        return UserRole.UNKNOWN
    }

    /**
     * Shows a placeholder address and the geocoding flag at once, then replaces both with the
     * result.
     */
    private fun handleSelectPassengerDestination(point: LatLng) {
        _uiState.update {
            it.copy(
                passengerDestinationAddress = "Buscando dirección...",
                isGeocodingDestination = true
            )
        }

        // La geocodificación inversa se hace en IO y el resultado se aplica en Main.
        viewModelScope.launch(Dispatchers.IO) {
            val address = try {
                // The synchronous Geocoder call blocks, hence Dispatchers.IO. Only the first match
                // is requested.
                val addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1)
                // Every outcome yields some text: an empty result, a null first line and an
                // exception each give a different fallback string, and all of them reach
                // updateDestinationAddress.
                if (!addresses.isNullOrEmpty()) {
                    addresses[0].getAddressLine(0) ?: "Dirección no encontrada"
                } else {
                    "Dirección no disponible"
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error en la geocodificación inversa", e)
                "Error al obtener la dirección"
            }

            // State is written from Main after the IO work.
            withContext(Dispatchers.Main) {
                updateDestinationAddress(address, point)
            }
        }
    }

    /**
     * Builds a PlaceDetail whose id comes from the coordinates; for example, point (10.5, -66.9)
     * gives "map_selected_10.5_-66.9". Clearing isGeocodingDestination here ends the placeholder
     * state set earlier.
     */
    private fun updateDestinationAddress(address: String, point: LatLng) {
        _uiState.update {
            it.copy(
                passengerDestinationAddress = address,
                passengerDestinationPoint = point,
                selectedDestination = PlaceDetail(id = "map_selected_${point.latitude}_${point.longitude}", name = address, address = address, latLng = point),
                isGeocodingDestination = false
            )
        }
    }

    // --- Funciones para controlar la vista y la selección de rutas ---

    private fun handleDisplaySpecificPublicTransportRoute(routeId: String) {
        // _routeIdToDisplayOnMap is set before the route is selected, so the bus polyline
        // collector already expects this id when points for it arrive.
        Log.i("MainViewModel", "handleDisplaySpecificPublicTransportRoute: Preparando para mostrar ruta ID: $routeId en detalle.")
        _isDisplayingSpecificRouteDetailView.value = true
        _routeIdToDisplayOnMap.value = routeId

        // Activar el modo transporte público y limpiar estados que no son relevantes para la vista de detalle de ruta
        _uiState.update {
            // Switches to public transport mode and leaves ride request mode.
            it.copy(
                isRequestingRideMode = false,
                isPublicTransportModeActive = true,
                generalErrorMessage = null
            )
        }

        // handleSelectPublicTransportRoute is not suspending; launching it only defers it until
        // after this function returns.
        viewModelScope.launch {
            handleSelectPublicTransportRoute(routeId)
        }
        Log.d("MainViewModel", "handleDisplaySpecificPublicTransportRoute: _routeIdToDisplayOnMap = ${_routeIdToDisplayOnMap.value}, _isDisplayingSpecificRouteDetailView = ${_isDisplayingSpecificRouteDetailView.value}")
    }

    private fun handleExitSpecificPublicTransportRouteDetailView() {
        // Setting the displayed id to null makes the bus polyline collector ignore polylines for
        // the route just shown. currentRoutePolyline itself is not cleared here.
        Log.i("MainViewModel", "handleExitSpecificPublicTransportRouteDetailView: Saliendo del modo de vista detallada de ruta.")
        _isDisplayingSpecificRouteDetailView.value = false
        _routeIdToDisplayOnMap.value = null

        // Limpiar los datos de la ruta específica del estado de la UI
        // para que no se muestren si el usuario vuelve al modo general o a otro lado.
        _uiState.update {
            it.copy(
                selectedPublicTransportRouteId = null,
                routeTraceCoordinates = emptyList(),
                currentVisibleRoutePoints = emptyList(),
                isLoadingPublicTransportRouteDetails = false
                // isPublicTransportModeActive sigue en true si el modo estaba activo.
            )
        }
        Log.d("MainViewModel", "handleExitSpecificPublicTransportRouteDetailView: Estado de uiState después de limpiar: ${_uiState.value.toString()}")
    }
//fun para convertir dto a clase de visualizar 
    private fun PublicTransportRouteDTO.toRouteInfo(): RouteInfo{
        // Unlike toAppRouteInfo, no color is passed and a missing code becomes "S/C". Used when
        // the sheet is rebuilt from the cache.
        return RouteInfo(
            id = id,
            //usamos ?: para proporcionar valores predeterminados
            name = name ?: "Nombre no disponible",
            code = code ?: "S/C",
            masterRif = rif
    )
}   

    // Activa el Modo Transporte Público
    private fun handleEnterPublicTransportMode() {
        // Leaves ride request mode and clears the fare, destination and route search text, then
        // fills the route sheet. An empty cache with no load running starts a fetch; a filled
        // cache is shown unfiltered; a running load is left to fill the sheet when it finishes.
        Log.d("MainViewModel", "handleEnterPublicTransportMode: Entrando a modo transporte público.")

        // Actualiza uiState para reflejar que entramos al modo de transporte público.
        _uiState.update {
            it.copy(
                isRequestingRideMode = false,
                isPublicTransportModeActive = true,             // Indica que estamos en modo TP.
                generalErrorMessage = null,
                destinationReferencePlate = "",
                estimatedFare = null,
                selectedDestination = null,
                showVehicleSelectionSheetForDestination = false,
                publicTransportSearchQuery = ""
            )
        }

        // Si estábamos visualizando una ruta específica, salimos de ese modo de detalle.
        if (_isDisplayingSpecificRouteDetailView.value) {
            handleExitSpecificPublicTransportRouteDetailView()
        }

        // ---- LÓGICA DE CARGA DE RUTAS ----
        if (_rawPublicTransportRoutesDTOs.isEmpty() && !_uiState.value.isLoadingPublicTransportRoutesList) {
            Log.d("MainViewModel", "handleEnterPublicTransportMode: _rawPublicTransportRoutesDTOs está vacío y no se está cargando. Llamando a fetchAllPublicTransportRoutes().")
            fetchAllPublicTransportRoutes()
        } else if (_rawPublicTransportRoutesDTOs.isNotEmpty()) {
            Log.d("MainViewModel", "handleEnterPublicTransportMode: _rawPublicTransportRoutesDTOs NO está vacío. Preparando para actualizar displayedPublicTransportRoutesForSheet.")
            // Rebuilt from the cache with toRouteInfo, so the sheet shows every cached route,
            // matching the query reset to empty above.
            _uiState.update {
                val currentDtos = _rawPublicTransportRoutesDTOs
                val routeListForSheet = currentDtos.map { dto -> dto.toRouteInfo() }
                it.copy(displayedPublicTransportRoutesForSheet = routeListForSheet)
            }
            Log.d("MainViewModel", "handleEnterPublicTransportMode: Rutas de TP (DTOs) ya cargadas. Mostrando todas (convertidas a RouteInfo).")
        } else if (_uiState.value.isLoadingPublicTransportRoutesList) {
            Log.d("MainViewModel", "handleEnterPublicTransportMode: Las rutas de TP se están cargando actualmente (isLoadingPublicTransportRoutesList es true). Esperando...")
        }

        Log.d("MainViewModel", "Modo Transporte Público Activado. Estado UI: ${_uiState.value.toString()}")
    }

// Desactiva el Modo Transporte Público
private fun handleExitPublicTransportMode() {
    Log.d("MainViewModel", "handleExitPublicTransportMode: Ocultando el panel de selección de rutas (BottomSheet).")

    // Only the sheet list is emptied. The DTO cache stays, so entering the mode again can show
    // routes without a new load.
    _uiState.update {
        it.copy(
            isPublicTransportModeActive = false,
            displayedPublicTransportRoutesForSheet = emptyList() // Lista vacía
        )
    }

    // Here the detail flags are cleared without the field resets that
    // handleExitSpecificPublicTransportRouteDetailView performs.
    if (_isDisplayingSpecificRouteDetailView.value) {
        _isDisplayingSpecificRouteDetailView.value = false
        _routeIdToDisplayOnMap.value = null // También limpia el ID
    }
    Log.d("MainViewModel", "Modo Selección de Transporte Público Desactivado. Estado UI: ${_uiState.value.toString()}")
}

// Devuelve PolylineOptions para una polilínea codificada; la decodificación aún no está implementada
// y por ahora solo se devuelve un punto de relleno.
private fun getPolylineOptionsFromEncodedString(encodedPolyline: String): PolylineOptions? {
    if (encodedPolyline.isEmpty()) return null

    Log.w("MainViewModel", "getPolylineOptionsFromEncodedString: La decodificación de polilínea no está implementada completamente.")
    return PolylineOptions().add(LatLng(0.0, 0.0))
}

/**
 * Calcula la tarifa del viaje según el tipo de vehículo, la distancia,
 * si hay tráfico pesado o llueve, y la hora del día.
 *
 * @param distanceMeters La distancia del viaje en metros.
 * @param vehicleType El tipo de vehículo (MOTORCYCLE o CAR).
 * @param isHeavyTraffic True si hay tráfico pesado, false en caso contrario.
 * @param isRaining True si está lloviendo, false en caso contrario.
 * @param currentTimeInMillis Hora actual del sistema en milisegundos.
 * @return La tarifa final calculada y redondeada, o null si la distancia es inválida, excede los rangos definidos
 * o si el tipo de vehículo es NONE.
 */
private fun calculateFareByDistanceRanges(
    distanceMeters: Double,
    vehicleType: PrivateVehicleType,
    isHeavyTraffic: Boolean,
    isRaining: Boolean,
    currentTimeInMillis: Long = System.currentTimeMillis()
): Double? {
    // A zero or negative distance, or NONE, returns null without touching generalErrorMessage.
    if (distanceMeters <= 0 || vehicleType == PrivateVehicleType.NONE) {
        Log.w("MainViewModel", "No se puede calcular la tarifa: distancia inválida o tipo de vehículo NONE.")
        return null
    }

    // Bands include their upper edge: 5000 m is 5.0 km and takes the first band, while 5001 m
    // takes the second.
    val distanceKm = distanceMeters / 1000.0
    var baseFareForRange: Double? = null

    when (vehicleType) {
        PrivateVehicleType.MOTORCYCLE -> {
            // Each 5 km band adds 1.00 to the motorcycle fare, from 2.50 up to 7.50 at 30 km.
            // Beyond 30 km there is no fare.
            baseFareForRange = when {
                distanceKm <= 5.0  -> 2.50
                distanceKm <= 10.0 -> 3.50
                distanceKm <= 15.0 -> 4.50
                distanceKm <= 20.0 -> 5.50
                distanceKm <= 25.0 -> 6.50
                distanceKm <= 30.0 -> 7.50
                else               -> null
            }
        }

        PrivateVehicleType.CAR -> {
            // Cars follow the same 5 km steps, 2.00 above the motorcycle fare in every band.
            baseFareForRange = when {
                distanceKm <= 5.0  -> 4.50
                distanceKm <= 10.0 -> 5.50
                distanceKm <= 15.0 -> 6.50
                distanceKm <= 20.0 -> 7.50
                distanceKm <= 25.0 -> 8.50
                distanceKm <= 30.0 -> 9.50
                else               -> null
            }
        }
        PrivateVehicleType.NONE -> {
            Log.w("MainViewModel", "Vehículo tipo NONE, no se calcula tarifa.") // Ya se maneja arriba, pero por si acaso.
            return null
        }
    }

    // Only the out-of-range case writes generalErrorMessage. The early return for a non-positive
    // distance or NONE leaves the message untouched.
    if (baseFareForRange == null) {
        Log.w("MainViewModel", "No se pudo determinar la tarifa base para la distancia $distanceKm km y vehículo $vehicleType. Posiblemente fuera de rango.")
        _uiState.update { it.copy(generalErrorMessage = "Distancia fuera del rango de tarifas cubierto.") }
        return null
    }

    var finalFare: Double = baseFareForRange

    // Aplicar tarifa extra nocturna (de 9 pm a 6 am)
    val calendar = Calendar.getInstance().apply { timeInMillis = currentTimeInMillis }
    val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY) // 0-23
    // The hour comes from currentTimeInMillis in the device's default time zone. Hours 21:00
    // through 05:59 count as night.
    if (hourOfDay >= 21 || hourOfDay < 6) { // De 9 pm (21h) a antes de 6 am (6h)
        // Surcharges compound: a 12 km car ride at 22:00 with traffic and rain is 6.50 x 1.3 x 1.3
        // x 1.3 = 14.2805. Callers here pass false for traffic and rain, so only the night factor
        // applies; a 3 km motorcycle ride at 23:00 costs 2.50 x 1.3 = 3.25.
        finalFare *= 1.30 // 30% de incremento
        Log.d("MainViewModel", "Tarifa nocturna aplicada.")
    }

    // Aplicar aumento por tráfico pesado
    if (isHeavyTraffic) {
        finalFare *= 1.30 // 30% de incremento
        Log.d("MainViewModel", "Aumento por tráfico pesado aplicado.")
    }

    // Aplicar aumento por lluvia
    if (isRaining) {
        finalFare *= 1.30 // 30% de incremento
        Log.d("MainViewModel", "Aumento por lluvia aplicado.")
    }

    // Redondear a dos decimales
    val roundedFare = (finalFare * 100).roundToInt() / 100.0
    Log.i("MainViewModel", "Tarifa calculada: $roundedFare para $distanceKm km, vehículo $vehicleType, tráfico: $isHeavyTraffic, lluvia: $isRaining, hora: $hourOfDay")
    return roundedFare
}

/**
 * Llamado cuando el usuario ha seleccionado un destino y un tipo de vehículo.
 * Esta función actúa como un intermediario en el ViewModel para la lógica de UI
 * y lanza el cálculo de la tarifa en una corrutina.
 *
 * @param distanceMeters La distancia del viaje en metros.
 * @param selectedVehicleType El tipo de vehículo seleccionado por el usuario.
 */
fun handleUserSelectedDestinationAndVehicle(distanceMeters: Double?, selectedVehicleType: PrivateVehicleType) {
    // A null distance stores the vehicle type with a null fare and no message. An out-of-range
    // distance gives a null fare plus the error message written by calculateFareByDistanceRanges.
    viewModelScope.launch {
        val fare = distanceMeters?.let {
            calculateFareByDistanceRanges(it, selectedVehicleType, isHeavyTraffic = false, isRaining = false)
        }
        _uiState.update { it.copy(selectedVehicleTypeForRide = selectedVehicleType, estimatedFare = fare) }
    }
}

/**
 * The fare of a private ride of [distanceMeters] by [vehicleType], as handleUserSelectedDestinationAndVehicle
 * prices it but given back at once; null outside the ranges (generalErrorMessage then says why).
 */
fun fareForDistance(distanceMeters: Double, vehicleType: PrivateVehicleType): Double? =
    calculateFareByDistanceRanges(distanceMeters, vehicleType, isHeavyTraffic = false, isRaining = false)

//para transformar a el estado a uno mas legible 
private fun DriverStatus.toUiDriverStatus(): UiDriverStatus {
    return when (this) {
        DriverStatus.ONLINE,
        DriverStatus.GOING_TO_PICKUP,
        DriverStatus.ON_TRIP,
        DriverStatus.REQUEST_RECEIVED,
        DriverStatus.AWAITING_PRIVATE_RIDE,
        DriverStatus.PRIVATE_RIDE_ACCEPTED,
        DriverStatus.ON_PRIVATE_RIDE,
        DriverStatus.COMPLETING_PRIVATE_RIDE_SURVEY-> UiDriverStatus.ONLINE
        DriverStatus.OFFLINE -> UiDriverStatus.OFFLINE
        DriverStatus.LOADING -> UiDriverStatus.LOADING
        DriverStatus.ERROR -> UiDriverStatus.ERROR
        DriverStatus.UNKNOWN -> UiDriverStatus.UNKNOWN
    }
}

    // Loads all public transport routes from Firestore, keeps the DTOs and publishes the sheet list to the UI state.
    private suspend fun handleFetchAllPublicTransportRoutesInternal() {
        // Every exit path below sets isLoadingPublicTransportRoutesList back to false, which
        // reopens the guard in fetchAllPublicTransportRoutes.
        Log.d("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Iniciando carga de rutas desde Firestore...")
        try {
            // A one-time read, not a listener. Later changes on the server appear only after
            // another fetch.
            val querySnapshot = firestore.collection("publicTransportRoutes")
                .get()
                .await()

            // An empty collection is reported through publicTransportLoadError and leaves
            // generalErrorMessage unchanged.
            if (querySnapshot.isEmpty) {
                Log.w("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: No se encontraron rutas en la colección 'publicTransportRoutes'.")
                // The cache is emptied, so selection by id fails until routes load again.
                _rawPublicTransportRoutesDTOs = emptyList()
                _uiState.update {
                    it.copy(
                        publicTransportLoadError = "No hay rutas de transporte público disponibles en este momento.",
                        displayedPublicTransportRoutesForSheet = emptyList(),
                        isLoadingPublicTransportRoutesList = false
                    )
                }
                return
            }

            Log.i("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Documentos recibidos de Firestore: ${querySnapshot.size()}")
            val fetchedDtos = querySnapshot.documents.mapNotNull { document ->
                try {
                    val dto = document.toObject(PublicTransportRouteDTO::class.java)
                    if (dto != null) {
                        // The document id is copied in because it is not a stored field.
                        dto.id = document.id
                        // as? on a generic List checks only that the value is a List; element
                        // types are not checked at runtime, which is why the unchecked warning is
                        // suppressed. Any value that is not a List gives an empty path.
                        @Suppress("UNCHECKED_CAST")
                        dto.geoPointPath = document.get("geometry") as? List<GeoPoint> ?: emptyList()
                        val latLngPath = dto.pathAsLatLng
                        if (latLngPath.isNotEmpty()) {
                            dto.encodedPolyline
                            Log.d("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Polyline generada/obtenida para ${dto.code ?: dto.id}: ${dto.overviewPolylineString?.take(70)}...")
                        } else {
                            Log.w("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: La ruta con id ${dto.id} no tiene puntos en el campo 'geometry' de Firestore.")
                            // A route with no geometry is kept, but without an overview polyline.
                            dto.overviewPolylineString = null
                        }
                        Log.d("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: RutaDTO procesada: id='${dto.id}', code='${dto.code ?: "N/A"}'...")
                    } else {
                        Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Falló conversión del documento ${document.id}")
                    }
                    // A null dto is returned here and then dropped by mapNotNull, as is any
                    // document whose conversion threw.
                    dto
                } catch (e: Exception) {
                    Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Error al convertir documento ${document.id}", e)
                    null
                }
            }
            // The cache is replaced whole. It is what search filtering and route selection read.
            _rawPublicTransportRoutesDTOs = fetchedDtos
            Log.i("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Rutas DTO cargadas y procesadas desde Firestore y guardadas en _rawPublicTransportRoutesDTOs: ${fetchedDtos.size} rutas.")

            // Mapear a RouteInfo para el sheet
            val routeInfoListForSheetUi = fetchedDtos.mapNotNull { dto ->
                try {
                    dto.toAppRouteInfo()
                } catch (e: Exception) {
                    Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Error al convertir DTO con id ${dto.id} a RouteInfo.", e)
                    null
                }
            }
            Log.i("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Rutas DTO mapeadas a RouteInfo para el sheet: ${routeInfoListForSheetUi.size}.")

            // Success clears generalErrorMessage and ends loading. Example: 12 DTOs mapped to 12
            // RouteInfo give no load error; an empty list after mapping gets a text that says
            // which case applies.
            _uiState.update {
                it.copy(
                    displayedPublicTransportRoutesForSheet = routeInfoListForSheetUi,
                    generalErrorMessage = null,
                    publicTransportLoadError = if (routeInfoListForSheetUi.isEmpty() && fetchedDtos.isNotEmpty()) {
                        "Algunas rutas no pudieron cargarse."
                    } else if (routeInfoListForSheetUi.isEmpty()) {
                        "No hay rutas."
                    } else {
                        null
                    },
                    isLoadingPublicTransportRoutesList = false
                )
            }

        } catch (e: FirebaseFirestoreException) {
            // A Firestore error puts its code in generalErrorMessage and empties both the cache
            // and the sheet. publicTransportLoadError is left as it was.
            Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Error de Firestore", e)
            _rawPublicTransportRoutesDTOs = emptyList()
            _uiState.update {
                it.copy(
                    displayedPublicTransportRoutesForSheet = emptyList(),
                    generalErrorMessage = "Error de conexión con Firestore (Código: ${e.code})",
                    isLoadingPublicTransportRoutesList = false
                )
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Excepción inesperada", e)
            _rawPublicTransportRoutesDTOs = emptyList()
            _uiState.update {
                it.copy(
                    displayedPublicTransportRoutesForSheet = emptyList(),
                    generalErrorMessage = "Error inesperado al cargar rutas: ${e.localizedMessage}",
                    isLoadingPublicTransportRoutesList = false
                )
            }
        }
    }

    /**
     * One-time read of users/{uid}, run on IO from LoadInitialUserDataAndDriverStatus. It writes
     * the same state fields as the users listener, so whichever finishes last wins. The status
     * comes from the statusDetail string, while the listener reads the isOnline boolean.
     */
    private suspend fun loadUserDataAndDriverStatusForCurrentUser() {
        val currentFirebaseUser = firebaseAuth.currentUser
        // UID de la sesión actual
        val currentUserId = currentFirebaseUser?.uid

        // With no session, every user field goes back to its default. Any earlier generalErrorMessage is
        // left as it was.
        if (currentUserId == null) {
            Log.w("MainViewModel", "LUDASFCU: No hay usuario autenticado. Limpiando estado y UserProfile.")
            _uiState.update {
                it.copy(
                    providedUserId = null,
                    currentUser = null,
                    userEmail = null, userRole = UserRole.UNKNOWN, masterIsApprovedByAdmin = false,
                    driverStatus = UiDriverStatus.OFFLINE, isDriverOnline = false, isDriverModeActive = false, publicDriverSubRole = null,
                    associatedRouteId = null,
                )
            }
            return
        }

        Log.i("MainViewModel", "LUDASFCU: Iniciando carga de datos y UserProfile para UID: $currentUserId, Email: ${currentFirebaseUser.email}")
        // Uid and email are set before the read, so they are present even if the read fails.
        _uiState.update {
            it.copy(
                providedUserId = currentUserId,
                userEmail = currentFirebaseUser.email
            )
        }

        try {
            Log.d("MainViewModel", "LUDASFCU: Consultando Firestore para el documento 'users/$currentUserId'")
            val userDocument = firestore.collection("users").document(currentUserId).get().await()
            Log.d("MainViewModel", "LUDASFCU: Documento 'users/$currentUserId' existe: ${userDocument.exists()}")

            if (userDocument.exists()) {
                // 1. Parsear los campos del documento de Firestore
                val roleString = userDocument.getString("role")
                val parsedRole = UserRole.fromString(roleString)
                val dbDriverType = userDocument.getString("driverType")
                val dbPublicSubRole = userDocument.getString("publicDriverSubRole")
                val isMasterLiveApproved = userDocument.getBoolean("masterIsApprovedByAdmin") ?: false
                val dbAssociatedRouteId = userDocument.getString("associatedRouteId")
                val statusDetailFromDb = userDocument.getString("statusDetail")
                val parsedStatus = DriverStatus.fromString(statusDetailFromDb)
                val currentDriverUiStatus = UiDriverStatus.fromDomain(parsedStatus)

                // 2. Construir y asignar el `currentUser`
                val profileObject = UserProfile(
                    uid = currentUserId,
                    email = currentFirebaseUser.email ?: "",
                    role = parsedRole.name,
                    driverType = dbDriverType,
                    publicDriverSubRole = dbPublicSubRole,
                    isApprovedByAdmin = isMasterLiveApproved,
                    associatedRouteId = dbAssociatedRouteId,
                )
                // The profile holds only the fields read above; every other field keeps
                // UserProfile's defaults.
                Log.d("MainViewModel", "LUDASFCU: UserProfile construido para $currentUserId: $profileObject")

                // 3. Actualizar `_uiState` con el perfil construido.
                _uiState.update {
                    it.copy(
                        currentUser = profileObject,
                        userRole = parsedRole,
                        driverStatus = currentDriverUiStatus,
                        isDriverOnline = currentDriverUiStatus == UiDriverStatus.ONLINE,
                        masterIsApprovedByAdmin = isMasterLiveApproved,
                        publicDriverSubRole = dbPublicSubRole,
                        associatedRouteId = dbAssociatedRouteId
                    )
                }

                // El modo conductor solo está activo para un conductor en línea
                val newIsDriverModeActive = parsedRole.isDriver && currentDriverUiStatus == UiDriverStatus.ONLINE
                // Driver mode needs a driver role and ONLINE. The field is rewritten only when it
                // changes.
                if (_uiState.value.isDriverModeActive != newIsDriverModeActive) {
                    _uiState.update { it.copy(isDriverModeActive = newIsDriverModeActive) }
                    Log.d("MainViewModel", "LUDASFCU: isDriverModeActive actualizado a: $newIsDriverModeActive")
                }

            } else {
                // Si el documento no se encuentra, limpiamos el `currentUser`
                Log.w("MainViewModel", "LUDASFCU: No se encontró documento para UID: $currentUserId. Limpiando UserProfile y asignando rol UNKNOWN.")
                // A missing document sets an error message, unlike the no-session case above.
                _uiState.update {
                    it.copy(
                        currentUser = null,
                        generalErrorMessage = "No se pudieron cargar los detalles del usuario.",
                        userRole = UserRole.UNKNOWN,
                        driverStatus = UiDriverStatus.OFFLINE,
                        isDriverOnline = false,
                        publicDriverSubRole = null,
                        masterIsApprovedByAdmin = false,
                        isDriverModeActive = false,
                        associatedRouteId = null
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "LUDASFCU: Error al cargar datos para UID: $currentUserId", e)
            // Any failure marks driverStatus ERROR. The status collector in init keeps ERROR,
            // because only ONLINE with a route is upgraded.
            _uiState.update {
                it.copy(
                    currentUser = null,
                    generalErrorMessage = "Error al cargar datos: ${e.message}",
                    userRole = UserRole.UNKNOWN,
                    driverStatus = UiDriverStatus.ERROR,
                    isDriverOnline = false,
                    publicDriverSubRole = null,
                    masterIsApprovedByAdmin = false,
                    isDriverModeActive = false,
                    associatedRouteId = null
                )
            }
        }
    }

    /**
     * Reads the actual grant state of both location permissions and feeds it into the same path as
     * a permission dialog result, so either grant starts a location fetch.
     */
    private fun handleCheckInitialPermissions(context: Context) {
        Log.d("MainViewModel", "Manejando evento: CheckInitialPermissions. Verificando estado real de los permisos.")

        val hasFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        Log.d("MainViewModel", "Estado real: Fine=$hasFineLocation, Coarse=$hasCoarseLocation")

        // Usamos la misma función interna para procesar el resultado del chequeo inicial.
        handlePermissionsResultInternal(hasFineLocation, hasCoarseLocation)
    }

    /**
     * Single entry point for screen events. Several branches send other events back through
     * onEvent. Branches that only log, and events with no branch, change nothing.
     */
    open fun onEvent(event: MainMapEvent) {
        Log.d("MainViewModel", "Evento '$event' recibido por MainViewModel.")
        when (event) {
            is MainMapEvent.ClearCompletedTripForRating -> {
                Log.d("MainViewModel", "Manejando evento: ClearCompletedTripForRating. Ocultando sheet de calificación.")
                // Only completedTripForRating is cleared here; showPassengerRatingSheet is reset by
                // ResetPassengerFlowState.
                _uiState.update {
                    it.copy(
                        completedTripForRating = null
                    )
                }
            }
            is MainMapEvent.EnterPublicTransportMode -> {
                Log.i("MainViewModel", ">>> MainMapEvent.EnterPublicTransportMode RECIBIDO. UserRole: ${_uiState.value.userRole}")
                Log.d("MainViewModel", "Acción: Preparando para mostrar el BottomSheet de rutas de transporte público.")
                
                val currentPolyline = _uiState.value.currentRoutePolyline
                _uiState.update {
                    it.copy(
                        isPublicTransportModeActive = true,
                        currentRoutePolyline = currentPolyline
                    )
                }
                handleEnterPublicTransportMode() 

                if (_isDisplayingSpecificRouteDetailView.value) {
                    handleExitSpecificPublicTransportRouteDetailView()
                }
                
                Log.i("MainViewModel", "EnterPublicTransportMode: Disparando evento FetchAllPublicTransportRoutes para asegurar datos frescos del servidor.")
                // This always reloads from the server, even when handleEnterPublicTransportMode
                // above already started a fetch. The event launches the internal loader directly,
                // without the isLoadingPublicTransportRoutesList check.
                onEvent(MainMapEvent.FetchAllPublicTransportRoutes)
                Log.d("MainViewModel", "EnterPublicTransportMode: Navegación a pantalla separada NO es necesaria. El BottomSheet se mostrará en MainScreen.")
            }
            is MainMapEvent.PublicTransportSearchQueryChanged -> {
                Log.d("MainViewModel", "Manejando evento: PublicTransportSearchQueryChanged con query: ${event.query}")
                // Filters the cached DTOs; no server call is made.
                handlePublicTransportSearchQueryChanged(event.query)
            }
            is MainMapEvent.SelectPublicTransportRoute -> {
                Log.d("MainViewModel", "Manejando evento: SelectPublicTransportRoute con routeId: ${event.routeId}")
                viewModelScope.launch { 
                     handleSelectPublicTransportRoute(event.routeId)
                }
            }
            MainMapEvent.FetchAllPublicTransportRoutes -> {
                Log.d("MainViewModel", "Manejando evento: FetchAllPublicTransportRoutes")
                viewModelScope.launch { 
                    handleFetchAllPublicTransportRoutesInternal()
                }
            }
            is MainMapEvent.MapLongClicked -> {
                Log.d("MainViewModel", "Evento: MapLongClicked en ${event.latLng}")
                // Long press: in ride request mode it picks the destination by reverse geocoding;
                // otherwise it stores the point, adding longPressedMapLocation only in public
                // transport mode. In the route detail view no branch matches, and the press is
                // ignored.
                viewModelScope.launch {
                    if (_uiState.value.isRequestingRideMode) {
                        // En modo solicitud de viaje el clic largo selecciona el destino.
                         launchReverseGeocoding(event.latLng, isDestinationSelection = true)
                    } else if (_uiState.value.isPublicTransportModeActive && !_isDisplayingSpecificRouteDetailView.value) { 
                        Log.d("MainViewModel", "MapLongClicked en modo transporte público (general). Punto: ${event.latLng}")
                        _uiState.update { 
                            it.copy(
                                selectedMapPoint = event.latLng,
                                longPressedMapLocation = event.latLng,
                                selectedDestination = null
                            )
                        }
                    } else if (!_isDisplayingSpecificRouteDetailView.value) {
                         _uiState.update {
                            it.copy(
                                selectedMapPoint = event.latLng,
                                selectedDestination = null
                            )
                        }
                        Log.d("MainViewModel", "MapLongClicked: Ubicación guardada temporalmente: ${event.latLng}")
                    }
                }
            }
            is MainMapEvent.SearchQueryChanged -> {
                Log.d("MainViewModel", "Evento: SearchQueryChanged (general) con query: ${event.query}")
                // In ride request mode, general search text is redirected to the destination
                // query. The loading flag is raised before the search starts. Unlike
                // DestinationQueryChanged, this call does not pass isDestinationSearch.
                if (_uiState.value.isRequestingRideMode) {
                    // Si estamos en modo solicitud de viaje, actualizar destinationSearchQuery
                    Log.w("MainViewModel", "SearchQueryChanged recibido en modo RequestRide. Usando para destinationSearchQuery.")
                    _uiState.update { 
                        it.copy(
                            destinationSearchQuery = event.query,
                            isLoadingDestinationResults = true
                        )
                    }
                    viewModelScope.launch {
                        performSearchInternal(event.query)
                    }
                } else if (!_uiState.value.isPublicTransportModeActive && _uiState.value.isSearchFieldFocused && !_isDisplayingSpecificRouteDetailView.value) { 
                    // Búsqueda general de lugares: solo fuera del transporte público y de la vista detallada de ruta.
                    _uiState.update {
                        it.copy(
                            currentSearchQuery = event.query,
                            showSuggestions = true
                        )
                    }
                    Log.d("MainViewModel", "TODO: Implementar performGeneralPlaceSearchInternal para ${event.query} (búsqueda general de lugares)")
                } else {
                    // Si está activo el modo de transporte público o vista detallada, este evento general queda inactivo.
                     Log.d("MainViewModel", "SearchQueryChanged (general) ignorado. Contexto no activo para búsqueda general.")
                }
            }
            is MainMapEvent.SearchSubmitted -> {
                Log.d("MainViewModel", "Evento: SearchSubmitted (general)")
            }
            is MainMapEvent.ClearSearch -> {
                Log.d("MainViewModel", "Evento: ClearSearch (general)")
            }
            MainMapEvent.NavigateToPublicRouteSearch -> {
                Log.i("MainViewModel", ">>> Evento MainMapEvent.NavigateToPublicRouteSearch RECIBIDO. UserRole actual: ${_uiState.value.userRole}")
                // Only PUBLIC_DRIVER navigates; every other role just gets a log.
                if (_uiState.value.userRole == UserRole.PUBLIC_DRIVER) {
                    Log.d("MainViewModel","NavigateToPublicRouteSearch (rol: PUBLIC_DRIVER): Intentando navegar a Screen.RouteSearch para selección de ruta de conductor.")
                    viewModelScope.launch {
                        _navigateToScreen.emit(Screen.RouteSearch)
                    }
                } else {
                    // Para pasajeros, la visualización de rutas es el BottomSheet.
                    Log.w("MainViewModel", "NavigateToPublicRouteSearch (rol: ${_uiState.value.userRole}): Este evento se espera principalmente para PUBLIC_DRIVER. Pasajeros y otros roles usan el BottomSheet para visualizar rutas.")
                }
            }
            is MainMapEvent.RecentSearchClicked -> {
                Log.d("MainViewModel", "Evento: RecentSearchClicked con query: ${event.query}")
                // A recent search puts the user in ride request mode with the query as destination
                // text, clears route drawings and searches at once. It does not set the navigation
                // latch or emit a navigation.
                viewModelScope.launch {
                    // Antes de realizar una nueva búsqueda, salir de la vista detallada si es que estamos en ella.
                    if (_isDisplayingSpecificRouteDetailView.value) {
                        handleExitSpecificPublicTransportRouteDetailView()
                    }
                    _uiState.update { 
                        it.copy(
                            isRequestingRideMode = true,
                            isPublicTransportModeActive = false,
                            destinationSearchQuery = event.query,
                            publicTransportSearchQuery = "",
                            currentRoutePolyline = emptyList(),
                            displayedMePolylines = emptyList(),
                            selectedRouteBounds = null
                        )
                    }
                    performSearchInternal(event.query, isDestinationSearch = true)
                }
            }
            is MainMapEvent.HomeIconClicked -> {
                Log.d("MainViewModel", "Evento: HomeIconClicked")
                // The order matters. Ride mode is exited first, which also resets the navigation
                // latch, then public transport mode; only then comes the broad reset of search,
                // fare and route fields.
                viewModelScope.launch {
                    handleExitRideRequestModeInternal()
                    handleExitPublicTransportMode()
                    if (_isDisplayingSpecificRouteDetailView.value) {
                        handleExitSpecificPublicTransportRouteDetailView()
                    }
                    // Volver al estado inicial del mapa limpiando búsquedas, rutas y viaje en curso.
                    _uiState.update { currentState ->
                        currentState.copy(
                            isLoadingUserLocation = _uiState.value.userLocation == null,
                            userLocationError = null,
                            currentSearchQuery = "",
                            searchResults = emptyList(),
                            showSuggestions = false,
                            selectedMapPoint = null,
                            longPressedMapLocation = null,
                            generalErrorMessage = null,
                            destinationSearchQuery = "",
                            destinationSearchResults = emptyList(),
                            isLoadingDestinationResults = false,
                            selectedDestination = null,
                            estimatedFare = null,
                            isLoadingFare = false,
                            showRideConfirmationSheet = false,
                            isSearchingForDriver = false,
                            isSubmittingRide = false,
                            confirmedRideId = null,
                            driverInfoAfterAssignment = null,
                            publicTransportSearchQuery = "",
                            publicTransportSuggestions = emptyList(),
                            selectedRouteInfo = null,
                            currentRoutePolyline = emptyList(),
                            displayedMePolylines = emptyList(),
                            isLoadingPublicTransportRouteDetails = false,
                            selectedRouteBounds = null,
                            publicTransportOrigin = null,
                            publicTransportDestination = null,
                            publicTransportRouteSearchResults = emptyList(),
                            isLoadingPublicTransportODSearchResults = false
                        )
                    }
                }
            }
            is MainMapEvent.SearchFieldFocusChanged -> {
                Log.d("MainViewModel", "Evento: SearchFieldFocusChanged, isFocused: ${event.isFocused}")
                _uiState.update {
                    it.copy(
                        isSearchFieldFocused = event.isFocused
                    )
                }
            }
            is MainMapEvent.MapClicked -> {
                Log.d("MainViewModel", "Evento: MapClicked en ${event.latLng}, isRequestingRideMode: ${_uiState.value.isRequestingRideMode}, isPublicTransportModeActive: ${_uiState.value.isPublicTransportModeActive}")
                // Plain tap, handled in three ways. It is ignored in the route detail view. In
                // ride request mode it reverse-geocodes the point into selectedDestination.
                // Otherwise it records longPressedMapLocation.
                viewModelScope.launch {
                    if (_isDisplayingSpecificRouteDetailView.value) {
                        Log.d("MainViewModel", "MapClicked ignorado: en modo de vista detallada de ruta de TP.")
                        // No hacer nada si estamos mostrando detalles de una ruta específica del BottomSheet.
                        return@launch
                    }

                    if (_uiState.value.isRequestingRideMode) {
                        Log.d("MainViewModel", "MapClicked en modo RequestRide: Realizando geocoding inverso para DESTINO en ${event.latLng}")
                        
                        _uiState.update { it.copy(isLoadingSelectedDestinationDetails = true) }
                        var destinationPlaceDetails: PlaceDetail? = null
                        // Geocoder.isPresent is false when the device has no geocoding backend; a
                        // placeholder destination is used then.
                        if (Geocoder.isPresent()) {
                            try {
                                val addresses = withContext(Dispatchers.IO) {
                                    // A new Geocoder with the default locale is created for each
                                    // tap, on IO, because getFromLocation blocks.
                                    Geocoder(getApplication<Application>(), Locale.getDefault())
                                        .getFromLocation(event.latLng.latitude, event.latLng.longitude, 1)
                                }
                                if (!addresses.isNullOrEmpty()) {
                                    val address = addresses[0]
                                    destinationPlaceDetails = address.toPlaceDetail()
                                    Log.i("MainViewModel", "Geocoding inverso para destino (MapClicked) exitoso: ${destinationPlaceDetails?.name}")
                                } else {
                                    Log.w("MainViewModel", "Geocoding inverso para destino (MapClicked) no encontró direcciones.")
                                    // The placeholder keeps the exact tapped coordinates. Its id
                                    // is LatLng.toString(), such as "lat/lng: (10.5,-66.9)".
                                    destinationPlaceDetails = PlaceDetail(
                                        placeId = event.latLng.toString(),
                                        name = "Punto en Mapa",
                                        address = "Sin dirección detallada",
                                        coordinates = event.latLng
                                    )
                                }
                            } catch (e: IOException) {
                                // Only IOException is caught here.
                                Log.e("MainViewModel", "Error de Geocoding inverso para destino (MapClicked)", e)
                                _uiState.update { it.copy(generalErrorMessage = "No se pudo obtener detalle del destino.") }
                                destinationPlaceDetails = PlaceDetail(
                                    placeId = event.latLng.toString(),
                                    name = "Punto en Mapa",
                                    address = "Error obteniendo dirección",
                                    coordinates = event.latLng
                                )
                            }
                        } else {
                            Log.w("MainViewModel", "Geocoder no presente para selección de destino en mapa (MapClicked).")
                            _uiState.update { it.copy(generalErrorMessage = "Servicio de geocodificación no disponible.") }
                             destinationPlaceDetails = PlaceDetail(
                                 placeId = event.latLng.toString(),
                                 name = "Punto en Mapa",
                                 address = "Servicio no disponible",
                                 coordinates = event.latLng
                             )
                        }

                        // The pin is cleared because the selection now lives in
                        // selectedDestination. The query takes the place name, or keeps the
                        // previous text when the name is null. Suggestions are emptied because the
                        // choice came from the map, not the list.
                        _uiState.update { 
                            it.copy(
                                selectedMapPoint = null,
                                destinationSearchQuery = destinationPlaceDetails?.name ?: it.destinationSearchQuery,
                                destinationSearchResults = emptyList(), // Limpiar sugerencias porque seleccionamos del mapa
                                isLoadingSelectedDestinationDetails = false,
                                selectedDestination = destinationPlaceDetails
                            )
                        }
                    } else if (_uiState.value.isPublicTransportModeActive) {
                        // A plain tap records longPressedMapLocation too, so the same follow-up UI
                        // works for taps and long presses. Outside ride mode, the public transport
                        // branch and the general branch write the same fields.
                        _uiState.update {
                            it.copy(
                                selectedMapPoint = null,
                                longPressedMapLocation = event.latLng, // Guardar para mostrar el diálogo/botón
                                selectedDestination = null
                            )
                        }
                        Log.d("MainViewModel", "MapClicked en modo transporte público (general). Punto guardado: ${event.latLng}.")
                    } else {
                        _uiState.update {
                            it.copy(
                                selectedMapPoint = null,
                                longPressedMapLocation = event.latLng,
                                selectedDestination = null
                            )
                        }
                        Log.d("MainViewModel", "MapClicked: Punto seleccionado en mapa (general): ${event.latLng}")
                    }
                }
            }
            is MainMapEvent.DisplaySpecificPublicTransportRouteOnMap -> {
                Log.d("MainViewModel", "Evento: DisplaySpecificPublicTransportRouteOnMap con routeId: ${event.routeId}")
                viewModelScope.launch {
                    handleDisplaySpecificPublicTransportRoute(event.routeId)
                }
            }
            is MainMapEvent.ExitSpecificPublicTransportRouteDetailView -> {
                Log.d("MainViewModel", "Evento: ExitSpecificPublicTransportRouteDetailView")
                handleExitSpecificPublicTransportRouteDetailView()
            }
            is MainMapEvent.ClearSelectedRouteBoundsAfterZoom -> {
                Log.d("MainViewModel", "Manejando evento: ClearSelectedRouteBoundsAfterZoom")
                _uiState.update {
                    it.copy(
                        selectedRouteBounds = null 
                    )
                }
            }
            is MainMapEvent.FetchInitialLocation -> {
                Log.d("MainViewModel", "Evento: FetchInitialLocation")
                // isInitialFetch = true is passed only for the initial fetch; FetchDeviceLocation uses
                // the default.
                fetchDeviceLocationInternal(isInitialFetch = true) 
            }
            is MainMapEvent.PermissionsResult -> {
                // The permission result starts the location fetch before
                // areLocationPermissionsGranted is written. That flag is true when either
                // permission was granted.
                handlePermissionsResultInternal(event.fineLocationGranted, event.coarseLocationGranted)
                Log.d("MainViewModel", "Actualizando 'areLocationPermissionsGranted' en UiState.")
                _uiState.update {
                    it.copy(
                        areLocationPermissionsGranted = event.fineLocationGranted || event.coarseLocationGranted
                    )
                }
            }
            is MainMapEvent.FetchDeviceLocation -> {
                fetchDeviceLocationInternal() 
            }
            is MainMapEvent.LoadDriverInitialStatus -> {
                // Two launches deep: handleLoadDriverInitialStatus launches
                // loadDriverInitialStatus, which sends LoadInitialUserDataAndDriverStatus back
                // through onEvent when the event carries a user id.
                viewModelScope.launch {
                    handleLoadDriverInitialStatus(event)
                }
            }
            is MainMapEvent.LoadInitialUserDataAndDriverStatus -> {
                Log.d("MainViewModel", "Manejando evento: LoadInitialUserDataAndDriverStatus")
                // The loader reads firebaseAuth.currentUser, not the id carried by the event.
                viewModelScope.launch(Dispatchers.IO) { loadUserDataAndDriverStatusForCurrentUser() }
            }
            is MainMapEvent.ClearDriverStateOnSignOut -> {
                viewModelScope.launch {
                    clearDriverStateOnSignOutInternal()
                }
            }
            is MainMapEvent.SetDriverOnlineStatus -> {
                viewModelScope.launch {
                    handleSetDriverOnlineStatus(event)
                }
            }
            is MainMapEvent.ToggleDriverOnlineStatus -> {
                Log.w("MainViewModel", "ToggleDriverOnlineStatus es obsoleto, usa SetDriverOnlineStatus.")
            }
            is MainMapEvent.PrepareToNavigateToRideDetails -> {
                handlePrepareToNavigateToRideDetails(event.rideId)
            }
            is MainMapEvent.ResetDriverFlowState -> {
                // Driver reset after a trip: the trip listener is removed, request fields are
                // cleared, and the radar is restarted if the driver is online. currentTripId and
                // activeDriverTrip are left as they are.
                Log.i("MainViewModel_Reset", "¡¡¡EJECUTANDO RESET DEFINITIVO DEL CONDUCTOR!!!")

                // 1. Detener la escucha del viaje del conductor
                tripObserverListener?.remove()
                tripObserverListener = null

                // 2. Limpiar todas las variables de estado relacionadas con la solicitud anterior
                _uiState.update { currentState ->
                    currentState.copy(
                        isRequestingRideMode = false,
                        estimatedFare = null,
                        isLoadingFare = false,
                        showRideConfirmationSheet = false,
                        isSearchingForDriver = false,
                        currentTripDetails = null,
                        isSubmittingRide = false,
                        driverInfoAfterAssignment = null,
                        pendingRideRequests = emptyList(),
                        newRideRequest = null
                    )
                }
                // The viewed request and its loading flag live outside _uiState, so they are reset
                // separately.
                _viewedRideRequestDetails.value = null
                _isLoadingRideDetails.value = false

                Log.i("MainViewModel_Reset", "Estado del viaje anterior COMPLETAMENTE ELIMINADO.")

                // 3. Volver a escuchar solicitudes si el conductor sigue "En Línea"
                if (_uiState.value.isDriverOnline) {
                    Log.i("MainViewModel_Reset", "Conductor está Online. REACTIVANDO RADAR de solicitudes.")
                    // startListeningForRideRequests still applies its own guards. If the old
                    // request listener was never stopped, it returns without restarting.
                    startListeningForRideRequests()
                } else {
                    Log.w("MainViewModel_Reset", "Conductor NO está Online después del reset. No se reinicia la escucha.")
                }
            }
            is MainMapEvent.ResetPassengerFlowState -> {
                Log.i("MainViewModel_Reset", "Reseteando flujo del PASAJERO.")
                // Clears the passenger's trip and rating fields, then the navigation latch. Pickup
                // and destination are kept.
                _uiState.update { currentState ->
                    currentState.copy(
                        // Limpiar datos de conductor y viaje
                        currentTripDetails = null,
                        isSubmittingRide = false,
                        driverInfoAfterAssignment = null,
                        pendingRideRequests = emptyList(),
                        completedTripForRating = null,
                        showPassengerRatingSheet = false
                    )
                }
                // Finalmente, resetear el cerrojo de navegación para que se pueda usar de nuevo.
                _isPrivateRideNavigationInitiated.value = false
                Log.i("MainViewModel_Reset", "Cerrojo de navegación del pasajero reseteado. Listo para nuevo viaje.")
            }
            is MainMapEvent.ToggleRideConsoleState -> {
                Log.d("MainViewModel", "Manejando evento: ToggleRideConsoleState")
                _uiState.update { currentState ->
                    currentState.copy(
                        isRideConsoleMinimized = !currentState.isRideConsoleMinimized
                    )
                }
            }
            
            is MainMapEvent.EnterPrivateRideMode -> {
                // viewModelScope runs on Dispatchers.Main.immediate. When this is called on the
                // main thread, the launch at the end sets the latch before onEvent returns, so a
                // second tap is turned away here.
                if (_isPrivateRideNavigationInitiated.value) {
                    Log.w("MainViewModel", "EnterPrivateRideMode: Navegación ya iniciada. Ignorando evento duplicado para ${event.vehicleType}.")
                    return
                }
                                
                Log.i("MainViewModel", ">>> Evento EnterPrivateRideMode recibido (procesando). Vehículo: ${event.vehicleType}")
                
                val currentUiState = _uiState.value

                // Enters ride request mode with a clean search, fare and route state. When a
                // location is known, the origin address keeps its existing value or becomes "Mi
                // Ubicación Actual"; when none is known, it is null.
                _uiState.update {
                    it.copy(
                        initiatePrivateRideNavigationEvent = Event(event.vehicleType),
                        isRequestingRideMode = true,
                        isPublicTransportModeActive = false,
                        currentSearchQuery = "",
                        searchResults = emptyList(),
                        selectedMapPoint = null,
                        longPressedMapLocation = null,
                        userOriginAddress = if (currentUiState.userLocation != null) {
                            currentUiState.userOriginAddress ?: "Mi Ubicación Actual"
                        } else {
                            null
                        },
                        selectedVehicleTypeForRide = event.vehicleType,
                        destinationSearchQuery = "",
                        destinationSearchResults = emptyList(),
                        isLoadingDestinationResults = false,
                        selectedDestination = null,
                        estimatedFare = null,
                        isLoadingFare = false,
                        showRideConfirmationSheet = false,
                        isSearchingForDriver = false,
                        publicTransportSearchQuery = "",
                        publicTransportSuggestions = emptyList(),
                        selectedRouteInfo = null,
                        currentRoutePolyline = emptyList(),
                        displayedMePolylines = emptyList(),
                        selectedRouteBounds = null
                    )
                }
                if (_isDisplayingSpecificRouteDetailView.value) {
                    handleExitSpecificPublicTransportRouteDetailView()
                }

                // Obtener la ubicación y la dirección de origen del usuario si faltan
                val updatedUiState = _uiState.value
                Log.d("MainViewModel", "EnterPrivateRideMode_DEBUG -> UserLocation: ${updatedUiState.userLocation}, UserOriginAddress: '${updatedUiState.userOriginAddress}', isOriginAddressNullOrBlank: ${updatedUiState.userOriginAddress.isNullOrBlank()}")

                // Three cases. With no location and no fetch running, a fetch starts. With a
                // location and a blank address, the origin is geocoded. Otherwise nothing is
                // fetched.
                if (updatedUiState.userLocation == null && !updatedUiState.isLoadingUserLocation) {
                    Log.d("MainViewModel", "EnterPrivateRideMode: userLocation es null y no cargando. Llamando a fetchDeviceLocationInternal.")
                    fetchDeviceLocationInternal()
                } else if (updatedUiState.userLocation != null && updatedUiState.userOriginAddress.isNullOrBlank()) {
                     // The update above makes userOriginAddress non-null whenever userLocation is
                     // known, so this branch runs only when the stored address was an empty or
                     // blank string.
                     Log.d("MainViewModel", "EnterPrivateRideMode: userLocation existe pero no userOriginAddress. Intentando geocoding para origen.")
                     viewModelScope.launch {
                        var addressName = "Mi Ubicación Actual"
                        if (Geocoder.isPresent()) {
                            try {
                                val addresses = withContext(Dispatchers.IO) {
                                    updatedUiState.userLocation?.let { location ->
                                        Geocoder(getApplication<Application>(), Locale.getDefault())
                                            .getFromLocation(location.latitude, location.longitude, 1)
                                    }
                                }
                                if (!addresses.isNullOrEmpty()) {
                                    addressName = addresses[0].getAddressLine(0) ?: "Mi Ubicación Actual"
                                }
                            } catch (e: IOException) { Log.e("MainViewModel", "Error de geocoding en EnterPrivateRideMode para origen", e) }
                         }
                         // The address falls back to "Mi Ubicación Actual" when geocoding is
                         // unavailable, finds nothing or throws IOException.
                         _uiState.update { it.copy(userOriginAddress = addressName) }
                     }
                 } else {
                    if (updatedUiState.userLocation != null && updatedUiState.userOriginAddress != null) {
                         // Ya se tienen la ubicación y la dirección de origen.
                         Log.d("MainViewModel", "EnterPrivateRideMode_DEBUG -> Ya se tiene ubicación y dirección de origen: ${updatedUiState.userLocation}, '${updatedUiState.userOriginAddress}'")
                    } else {
                         // La ubicación aún se está cargando.
                         Log.d("MainViewModel", "EnterPrivateRideMode_DEBUG -> Fallback para obtener dirección de origen. UserLocation: ${updatedUiState.userLocation}, UserOriginAddress: '${updatedUiState.userOriginAddress}'")
                         if (updatedUiState.userLocation != null) {
                            viewModelScope.launch {
                                var addressName = "Mi Ubicación Actual"
                                if (Geocoder.isPresent()) {
                                    try {
                                        val addresses = withContext(Dispatchers.IO) {
                                            updatedUiState.userLocation?.let { location ->
                                                Geocoder(getApplication<Application>(), Locale.getDefault())
                                                    .getFromLocation(location.latitude, location.longitude, 1)
                                            }
                                        }
                                        if (!addresses.isNullOrEmpty()) {
                                            addressName = addresses[0].getAddressLine(0) ?: "Mi Ubicación Actual"
                                        }
                                    } catch (e: IOException) { Log.e("MainViewModel", "Error de geocoding en EnterPrivateRideMode para origen (fallback)", e) }
                                }
                            _uiState.update { it.copy(userOriginAddress = addressName) }
                        }
                    }
                }
                }
                
                // _navigateToScreen has no replay, so a screen must be collecting when this emits.
                // The latch stays true until a reset path clears it.
                viewModelScope.launch {
                    _isPrivateRideNavigationInitiated.value = true
                    _navigateToScreen.emit(Screen.RequestPrivateRide(event.vehicleType))
                }
            }
            is MainMapEvent.DestinationQueryChanged -> {
                Log.d("MainViewModel", "Evento: DestinationQueryChanged con query: ${event.query}")
                 if (_uiState.value.isRequestingRideMode) {
                     _uiState.update { it.copy(destinationSearchQuery = event.query) }
                     viewModelScope.launch {
                        // Destination queries in ride request mode pass isDestinationSearch =
                        // true. Outside that mode, the text is dropped and not stored.
                        performSearchInternal(event.query, isDestinationSearch = true)
                     }
                 } else { Log.d("MainViewModel", "DestinationQueryChanged recibido pero no en modo solicitud de viaje.") }
            }
            is MainMapEvent.DestinationSelectedFromMap -> {
                Log.d("MainViewModel", "Evento: DestinationSelectedFromMap con LatLng: ${event.latLng}")
                // A destination picked on the map is geocoded only in ride request mode.
                if (_uiState.value.isRequestingRideMode) {
                    viewModelScope.launch {
                        launchReverseGeocoding(event.latLng, isDestinationSelection = true)
                    }
                } else { Log.d("MainViewModel", "DestinationSelectedFromMap: No en modo solicitud de viaje privado.") }
            }
            is MainMapEvent.DestinationSelectedFromSearch -> {
                viewModelScope.launch { handleDestinationSelectedFromSearch(event) }
            }
            MainMapEvent.ConfirmRideRequestDetails -> {
                viewModelScope.launch { handleConfirmRideRequestDetails() }
            }
            is MainMapEvent.SubmitRideRequest -> {

                Log.i("MainViewModel", "Evento SubmitRideRequest recibido. Iniciando creación de viaje en MainViewModel.")

                // Se setea el estado de carga inmediatamente.
                _uiState.update { it.copy(generalErrorMessage = null, isSearchingForDriver = true, isSubmittingRide = true) }

                // The searching flags are raised before the auth check, and lowered again when
                // there is no user.
                val currentUser = firebaseAuth.currentUser
                if (currentUser == null) {
                    _uiState.update { it.copy(generalErrorMessage = "Error: Usuario no autenticado.", isSearchingForDriver = false, isSubmittingRide = false) }
                    return
                }

                // El resto del proceso se mueve a una corutina para no bloquear el hilo principal.
                viewModelScope.launch(Dispatchers.IO) {
                    // submitRideRequest runs on IO with the user captured above.
                    Log.d("MainViewModel", "SubmitRideRequest: creando viaje para el usuario autenticado (${event::class.simpleName}).")
                    submitRideRequest(event, currentUser)
                }
            }
            MainMapEvent.ExitRideRequestMode -> {
                Log.d("MainViewModel", "Evento: ExitRideRequestMode")
                handleExitRideRequestModeInternal()
            }
             is MainMapEvent.ClearSelectedPublicTransportRoute -> {
                Log.d("MainViewModel", "Manejando evento: ClearSelectedPublicTransportRoute")
                // Clears the drawn route and its bounds, but keeps public transport mode and the
                // route cache.
                _uiState.update {
                    it.copy(
                        selectedRouteInfo = null,
                        currentRoutePolyline = emptyList(),
                        displayedMePolylines = emptyList(),
                        selectedRouteBounds = null
                    )
                }
            }
            is MainMapEvent.ExitPublicTransportMode -> {
                Log.d("MainViewModel", "Evento: ExitPublicTransportMode")
                handleExitPublicTransportMode()
                if (_isDisplayingSpecificRouteDetailView.value) {
                    handleExitSpecificPublicTransportRouteDetailView()
                }
            }
            is MainMapEvent.PublicTransportOriginSelected -> {
                Log.d("MainViewModel", "Manejando evento: PublicTransportOriginSelected - Origen: ${event.place.name}")
                _uiState.update {
                    it.copy(
                        publicTransportOrigin = event.place
                    )
                }
            }
            is MainMapEvent.PublicTransportDestinationSelected -> {
                Log.d("MainViewModel", "Manejando evento: PublicTransportDestinationSelected - Destino: ${event.place.name}")
                 _uiState.update {
                    it.copy(
                        publicTransportDestination = event.place
                    )
                }
            }
            is MainMapEvent.FindPublicTransportRoutes -> {
                Log.d("MainViewModel", "Manejando evento: FindPublicTransportRoutes")
                viewModelScope.launch { logRouteSearchTodo() }
            }
            is MainMapEvent.RequestMotoRide -> {
                Log.i("MainViewModel", ">>> Evento RequestMotoRide (obsoleto): Redirigiendo a EnterPrivateRideMode.")
                // Re-dispatched, so the navigation latch applies to this event too.
                onEvent(MainMapEvent.EnterPrivateRideMode(PrivateVehicleType.MOTORCYCLE))
            }
            is MainMapEvent.RequestCarRide -> {
                Log.i("MainViewModel", ">>> Evento RequestCarRide (obsoleto): Redirigiendo a EnterPrivateRideMode.")
                onEvent(MainMapEvent.EnterPrivateRideMode(PrivateVehicleType.CAR))
            }
            is MainMapEvent.NavigateToSocialNetwork -> {
                Log.d("MainViewModel", "Evento: NavigateToSocialNetwork")
                viewModelScope.launch {
                    _navigateToScreen.emit(Screen.SocialNetwork)
                }
            }

            is MainMapEvent.NavigateToGame -> {
                // Sin acción para este evento.
            }

            is MainMapEvent.NavigateToMembership -> {
                Log.d("MainViewModel", "Evento: NavigateToMembership. Emitiendo navegación a Screen.Membership.")
                viewModelScope.launch { _navigateToScreen.emit(Screen.Membership) }
            }
            is MainMapEvent.NavigateToReports -> {
                Log.d("MainViewModel", "Evento: NavigateToReports")
                viewModelScope.launch { _navigateToScreen.emit(Screen.Reports) }
            }
            is MainMapEvent.NavigateToRideDetail -> {
                viewModelScope.launch {
                    navigateToRideDetail(event)
                }
            }
            is MainMapEvent.DismissErrorMessage -> { Log.d("MainViewModel", "Manejando evento: DismissErrorMessage"); _uiState.update { it.copy(generalErrorMessage = null) } }
            is MainMapEvent.DismissLocationErrorMessage -> { Log.d("MainViewModel", "Manejando evento: DismissLocationErrorMessage"); _uiState.update { it.copy(userLocationError = null) } }
            is MainMapEvent.TestEventPleaseWork -> { Log.d("MainViewModel", "Manejando evento: TestEventPleaseWork - ¡El evento de prueba funcionó en el ViewModel!"); _uiState.update { it.copy(generalErrorMessage = "TestEventPleaseWork procesado!") } }
            is MainMapEvent.SetActivePrivateTrip -> {
                // The driver accepts an offered trip with a plain update of status and driverId,
                // not the batch in processAcceptedRide, so activeTripId on the users documents is
                // not set here. A null trip instead clears the trip details and the passenger
                // listener.
                val tripToAccept = event.trip

                if (tripToAccept == null) {
                    // Si el viaje es nulo (ej. se canceló), limpiamos todo
                    activeTripListener?.remove()
                    activeTripListener = null
                    _uiState.update { it.copy(currentTripDetails = null) }
                    Log.d("MainViewModel", "SetActivePrivateTrip con viaje nulo. Limpiando detalles y listener.")
                    return
                }

                val driverId = firebaseAuth.currentUser?.uid
                if (driverId.isNullOrBlank()) {
                    Log.e("MainViewModel", "SetActivePrivateTrip: No se puede aceptar, el UID del conductor es nulo.")
                    _uiState.update { it.copy(generalErrorMessage = "Error: No se pudo identificar al conductor.") }
                    return
                }

                Log.d("MainViewModel", "Conductor $driverId está aceptando el viaje con ID: ${tripToAccept.id}")
                val updates = mapOf("status" to TripStatus.ACCEPTED.value, "driverId" to driverId)

                firestore.collection("private_ride_requests").document(tripToAccept.id!!)
                    .update(updates)
                    .addOnSuccessListener {
                        // Set only once the server has taken the update; the failure path clears
                        // it.
                        activeDriverTrip = tripToAccept

                        // Mostrar los controles del viaje aceptado y ocultar la solicitud.
                        _uiState.update {
                            it.copy(
                                showDriverTripControlsSheet = true,
                                showRideRequestSheet = false,
                                newRideRequest = null,
                                tripStatus = TripStatus.ACCEPTED,
                                isContactingDriver = false
                            )
                        }

                        // After the controls are shown, the trip is observed and a route from the
                        // driver to the pickup is requested. If userLocation or the pickup point
                        // is missing, directions are skipped, but everything done before stays.
                        observeActiveTrip(driverId, tripToAccept.id!!)
                        getDirections(
                            origin = _uiState.value.userLocation ?: return@addOnSuccessListener,
                            destination = tripToAccept.originLatLng?.toLatLng() ?: return@addOnSuccessListener
                        )
                    }
                    .addOnFailureListener { exception ->
                        _uiState.update {
                            it.copy(
                                isContactingDriver = false,
                                generalErrorMessage = "Error al aceptar el viaje: ${exception.message}"
                            )
                        }
                        Log.e("MainViewModel", "Error al intentar aceptar el viaje ${tripToAccept.id}", exception)
                        activeDriverTrip = null
                    }
            }
            is MainMapEvent.DrawPrivateRideRoute -> {
                getDirections(event.origin, event.destination)
            }

            is MainMapEvent.DrawRouteFromDriverToPassenger -> {
                Log.i("MainViewModel", ">>> Evento DrawRouteFromDriverToPassenger recibido. Calculando ruta desde el conductor al pasajero.")
                getDirections(
                    origin = event.driverLocation,
                    destination = event.passengerPickupLocation
                )
            }
            is MainMapEvent.ClearCurrentRoutePolyline -> {
                _uiState.update {
                    it.copy(
                        currentRoutePolyline = emptyList()
                    )
                }
            }
            
            is MainMapEvent.CancelRideRequest -> {

                // Local cancel only: the request listener stops, ride mode is reset and the screen
                // pops. The request document in Firestore is not changed here.
                Log.i("MainViewModel", ">>> [MODO URGENTE] CancelRideRequest recibido. LIMPIANDO ESTADO y navegando hacia atrás.")

                // 1. Detener la escucha del estado del viaje.
                stopListeningToRideStatus()

                // 2. Resetear el estado de la UI del modo solicitud de viaje.
                handleExitRideRequestModeInternal() 

                // 3. Volver a la pantalla anterior.
                viewModelScope.launch {
                    _uiEvent.send(UiEvent.NavigateUp)
                }
            }
            is MainMapEvent.SelectPassengerDestination -> {
                // Reverse-geocodes the tapped point into the passenger destination.
                handleSelectPassengerDestination(event.point)
            }

            is MainMapEvent.DisplayPrivateRidePolyline -> {
                Log.d("MainViewModel", "Evento DisplayPrivateRidePolyline recibido con ${event.points.size} puntos.")
                // Solo se actualiza si estamos en modo de solicitud de viaje.
                if (_uiState.value.isRequestingRideMode) {
                    // Outside ride request mode the points are dropped.
                    _uiState.update {
                        it.copy(
                            currentRoutePolyline = event.points
                            )
                    }
                } else {
                    Log.w("MainViewModel", "DisplayPrivateRidePolyline recibido pero no en modo solicitud de viaje.")
                }
            }
            is MainMapEvent.ConfirmDestinationFromSearch -> {
                // A blank destination query is ignored; otherwise the search runs on the text
                // already in state.
                if (_uiState.value.destinationSearchQuery.isBlank()) {
                    Log.d("MainViewModel", "ConfirmDestinationFromSearch ignorado: la búsqueda está vacía.")
                    return
                }
                viewModelScope.launch {
                    Log.i("MainViewModel", "ConfirmDestinationFromSearch: Iniciando búsqueda para '${_uiState.value.destinationSearchQuery}'")
                    performSearchInternal(_uiState.value.destinationSearchQuery, isDestinationSearch = true)
                }
            }
            is MainMapEvent.LoadingFareForRideRequest -> {
                Log.d("MainViewModel", "Evento LoadingFareForRideRequest. IsLoading: ${event.isLoading}")
                // The fare loading flag is accepted only in ride request mode.
                if (_uiState.value.isRequestingRideMode) {
                    _uiState.update { it.copy(isLoadingFare = event.isLoading) }
                } else {
                     Log.w("MainViewModel", "LoadingFareForRideRequest recibido pero no en modo solicitud de viaje.")
                }
            }
            is MainMapEvent.CheckInitialPermissions -> handleCheckInitialPermissions(getApplication())
            else -> Log.w("MainViewModel", "Evento no manejado en el 'when' principal: ${event::class.simpleName}")
        }
    }

    /**
     * Driver mode here follows the role alone: any driver role turns it on whatever the online
     * status. loadUserDataAndDriverStatusForCurrentUser, by contrast, also needs ONLINE. Setting
     * the same role again does nothing.
     */
    fun updateUserRole(newRole: UserRole) {
        if (_uiState.value.userRole != newRole) {
            Log.i("MainViewModel", "Actualizando rol de usuario en ViewModel: De '${_uiState.value.userRole}' a '$newRole'")
            var activateDriverModeIfNeeded = newRole.isDriver

            _uiState.update { currentState ->
                currentState.copy(
                    userRole = newRole,
                    isDriverModeActive = activateDriverModeIfNeeded,
                )
            }
            Log.i("MainViewModel", "isDriverModeActive actualizado a: $activateDriverModeIfNeeded porque el nuevo rol es $newRole")
        } else {
            Log.d("MainViewModel", "Intento de actualizar rol, pero ya es '$newRole'. No se realiza acción.")
        }
    }


    /**
     * Lets EnterPrivateRideMode act again, without touching any other state.
     */
    fun resetPrivateRideNavigationStatus() {
        Log.d("MainViewModel", "resetPrivateRideNavigationStatus: Reseteando _isPrivateRideNavigationInitiated a false.")
        _isPrivateRideNavigationInitiated.value = false

    }

    private fun loadPublicTransportRoutes(searchQuery: String? = null) {
        viewModelScope.launch {
            handleFetchAllPublicTransportRoutesInternal()
            searchQuery?.let { onPublicTransportSearchQueryChanged(it) }
        }
    }

    /**
     * Public filter over the cached DTOs. A blank query shows every route; otherwise it keeps
     * case-insensitive substring matches on name or code. Example: the query "12" matches a name
     * "Ruta 12" or a code "A12".
     */
    fun onPublicTransportSearchQueryChanged(query: String) {
        val fullListFromSource: List<PublicTransportRouteDTO> = _rawPublicTransportRoutesDTOs

        val filteredDtoList: List<PublicTransportRouteDTO> = if (query.isBlank()) {
            fullListFromSource // Si la query está vacía, la lista filtrada es la completa
        } else {
            fullListFromSource.filter { dto ->
                val nameMatch: Boolean = dto.name?.contains(query, ignoreCase = true) ?: false
                val codeMatch: Boolean = dto.code?.contains(query, ignoreCase = true) ?: false
                nameMatch || codeMatch
            }
        }

        // Ahora mapeamos la lista de DTOs filtrada a una lista de RouteInfo
        val mappedRouteInfoList: List<RouteInfo> = filteredDtoList.map { dto ->
            RouteInfo(
                id = dto.id.takeIf { it.isNotBlank() } ?: "ID_DESCONOCIDO_QUERY_${System.nanoTime()}",
                name = dto.name.takeIf { it.isNotBlank() } ?: "Nombre no disponible",
                code = dto.code ?: "S/C",
                masterRif = dto.rif
            )
        }

        // An error text appears only for a non-blank query with no match. A blank query clears it,
        // even if the cache is empty.
        _uiState.update { state ->
            state.copy(
                publicTransportSearchQuery = query,
                displayedPublicTransportRoutesForSheet = mappedRouteInfoList,
                publicTransportLoadError = if (mappedRouteInfoList.isEmpty() && query.isNotBlank()) "No se encontraron rutas con '$query'." else null
            )
        }
        Log.d("MainViewModel", "onPublicTransportSearchQueryChanged: Query '$query'. DTOs filtrados: ${filteredDtoList.size}. UiState actualizado.")
    }
    private fun buildAddressString(address: Address): String {
        val sb = mutableListOf<String?>()
        sb.add(address.thoroughfare)
        sb.add(address.subLocality)
        sb.add(address.locality)
        sb.add(address.adminArea)
        sb.add(address.postalCode)
        sb.add(address.countryName)
        val completeAddress = sb.filterNotNull().filter { it.isNotBlank() }.joinToString(", ")
        return if (completeAddress.isEmpty()) address.getAddressLine(0) ?: "Dirección no disponible" else completeAddress
    }
    /**
     * Stops the driver's request radar before loading the chosen request, so its markers disappear
     * while the detail screen opens.
     */
    private fun handlePrepareToNavigateToRideDetails(rideId: String) {
        Log.i("MainViewModel", "handlePrepareToNavigateToRideDetails: Orquestando preparación para el viaje $rideId")

        // 1. Detener la escucha de solicitudes de viaje.
        stopListeningForRideRequests()

        // 2. Vaciar la lista de solicitudes disponibles.
        _availableRideRequests.value = emptyList()

        // 3. Iniciar el proceso de carga y navegación.
        loadDetailsAndThenNavigate(rideId)
    }

    /**
     * (Función privada) Contiene la lógica de carga de datos y la navegación.
     */
    private fun loadDetailsAndThenNavigate(rideId: String) {
        // A blank id aborts before the loading flag is raised.
        if (rideId.isBlank()) {
            Log.e("MainViewModel", "loadDetailsAndThenNavigate: rideId está vacío, se aborta la operación.")
            return
        }

        // Configurar estado inicial
        _isLoadingRideDetails.value = true
        // Old details are cleared first, so the detail screen does not show the previous request
        // while the new one loads.
        _viewedRideRequestDetails.value = null

        Log.d("MainViewModel", "loadDetailsAndThenNavigate: Estado limpiado. Cargando detalles para rideId: $rideId")

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Obtener datos de Firestore
                val rideDocument = firestore.collection("private_ride_requests").document(rideId).get().await()

                if (rideDocument.exists()) {
                    // A document that fails to map gives null details, and navigation still
                    // happens.
                    val loadedRideDetails = rideDocument.toObject(PrivateRideRequest::class.java)?.apply {
                        this.id = rideDocument.id
                    }

                    // Volver al hilo principal para NAVEGAR
                    withContext(Dispatchers.Main) {
                        // State changes and navigation happen on Main.
                        applyRideDetailsAndNavigate(loadedRideDetails, rideId)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showRideNotFound(rideId)
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showRideLoadError(rideId, e)
                }
            }
        }
    }

    private fun applyRideDetailsAndNavigate(rideDetails: PrivateRideRequest?, rideId: String) {
        _viewedRideRequestDetails.value = rideDetails
        _isLoadingRideDetails.value = false
        // Example: rideId "abc" navigates to "ride_request_detail_screen/abc".
        sendUiEvent(UiEvent.Navigate("ride_request_detail_screen/$rideId"))
    }

    private fun showRideNotFound(rideId: String) {
        Log.w("MainViewModel", "loadDetailsAndThenNavigate: La solicitud $rideId ya no existe.")
        _isLoadingRideDetails.value = false
        // A missing request stops loading and shows a message, without navigating.
        _uiState.update { it.copy(generalErrorMessage = "La solicitud ya no está disponible.") }
    }

    private fun showRideLoadError(rideId: String, e: Exception) {
        Log.e("MainViewModel", "loadDetailsAndThenNavigate: Error cargando la solicitud $rideId", e)
        _isLoadingRideDetails.value = false
        _uiState.update { it.copy(generalErrorMessage = "Error al cargar la solicitud.") }
    }

    /**
     * Draws a route from its encoded polyline string, decoded with PolyUtil.
     * handleSelectPublicTransportRoute uses the DTO's point path instead.
     */
    fun handlePublicTransportRouteSelected(route: PublicTransportRouteDTO) {
        Log.d("MainViewModel", "Ruta de transporte público seleccionada: ${route.name} (ID: ${route.id}, Code: ${route.code})")

        val encodedPolylineString = route.encodedPolyline
        // A null, blank or undecodable string yields an empty polyline, and the route is still
        // selected.
        val decodedPoints: List<LatLng> = if (!encodedPolylineString.isNullOrBlank()) {
            try {
                PolyUtil.decode(encodedPolylineString) // Llama directamente a PolyUtil.decode
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error decodificando polilínea para la ruta ${route.id}: $encodedPolylineString", e)
                emptyList()
            }
        } else {
            Log.w("MainViewModel", "La polilínea codificada para la ruta ${route.id} es nula o vacía.")
            emptyList()
        }

        _uiState.update { currentState ->
            currentState.copy(
                selectedPublicTransportRouteDetails = route,
                selectedPublicTransportRouteStops = route.toTransitStops(),
                currentRoutePolyline = decodedPoints,
                isShowingRouteGeoJsonOnMap = true // Activamos la visibilidad de la polilínea
            )
        }
        Log.d("MainViewModel", "UiState actualizado. Ruta: ${route.name}. Puntos de polilínea decodificados: ${decodedPoints.size}")
    }


    /**
     * Limpia la selección de la polilínea de transporte público del mapa.
     */
    fun clearSelectedPublicTransportRoute() {
        Log.d("MainViewModel", "Limpiando la ruta de transporte público seleccionada.")
        _uiState.update { currentState ->
            currentState.copy(
                selectedPublicTransportRouteDetails = null,
                currentRoutePolyline = emptyList(),
                selectedPublicTransportRouteStops = emptyList(),
                selectedRouteBounds = null
            )
        }
    }

    fun fetchAllPublicTransportRoutes() {
        // The flag is set synchronously before the launch, so a second call in the same frame is
        // turned away. The loader clears it on every exit.
        if (_uiState.value.isLoadingPublicTransportRoutesList) {
            Log.d(TAG, "fetchAllPublicTransportRoutes: Ya se están cargando las rutas, se omite nueva llamada.")
            return
        }
        Log.d(TAG, "fetchAllPublicTransportRoutes: Lanzando corrutina para llamar a handleFetchAllPublicTransportRoutesInternal.")
        _uiState.update {
            it.copy(
                publicTransportLoadError = null,
                isLoadingPublicTransportRoutesList = true
            )
        }
        viewModelScope.launch {
            handleFetchAllPublicTransportRoutesInternal()
        }
    }

    /**
     * Event-path filter over the cached DTOs, by lowercased substring on name or code. A blank
     * query shows all routes with no error; a non-blank query with no match sets the error text.
     */
    private fun handlePublicTransportSearchQueryChanged(query: String) {
        viewModelScope.launch {
            // The cache reference is read once; a fetch that replaces the cache meanwhile does not
            // change this result.
            val currentRawDtos = _rawPublicTransportRoutesDTOs // Acceder a la caché raw

            if (query.isBlank()) {
                // Si la query está vacía, mostrar todas las rutas cacheadas como RouteInfo
                val allRoutesForSheet = currentRawDtos.map { dto ->
                    RouteInfo(
                        id = dto.id.ifBlank { "ID_DESCONOCIDO_${System.nanoTime()}" },
                        name = dto.name.ifBlank { "Nombre no disponible" },
                        code = dto.code ?: "S/C",
                        masterRif = dto.rif
                    )
                }
                _uiState.update {
                    it.copy(
                        publicTransportSearchQuery = query,
                        displayedPublicTransportRoutesForSheet = allRoutesForSheet, // Mostrar todas
                        publicTransportLoadError = null
                    )
                }
                Log.d(TAG, "Search query blank. Displaying all ${currentRawDtos.size} cached DTOs as RouteInfo.")
            } else {
                // Si hay query, filtrar localmente los DTOs crudos y luego mapear
                val filteredDtos = currentRawDtos.filter { routeDto ->
                    routeDto.name.lowercase().contains(query.lowercase()) ||
                            (routeDto.code?.lowercase()?.contains(query.lowercase()) == true)
                }
                val filteredRoutesForSheet = filteredDtos.map { dto ->
                    RouteInfo(
                        id = dto.id.ifBlank { "ID_DESCONOCIDO_QUERY_${System.nanoTime()}" },
                        name = dto.name.ifBlank { "Nombre no disponible" },
                        code = dto.code ?: "S/C",
                        masterRif = dto.rif
                    )
                }
                _uiState.update {
                    it.copy(
                        publicTransportSearchQuery = query,
                        displayedPublicTransportRoutesForSheet = filteredRoutesForSheet,
                        publicTransportLoadError = if (filteredRoutesForSheet.isEmpty()) "No se encontraron rutas con '$query'." else null
                    )
                }
                Log.d(TAG, "Search query '$query'. Filtered DTOs: ${filteredDtos.size}. Displaying as RouteInfo.")
            }
        }
    }
    /**
     * Selects a cached route by exact id and draws its point path at once, then launches
     * loadPublicTransportRoute. An id not in the cache, including when the cache is empty, only
     * sets publicTransportLoadError.
     */
    private fun handleSelectPublicTransportRoute(routeId: String) {
        Log.d(TAG, "handleSelectPublicTransportRoute: Seleccionando ruta con ID: '$routeId'")

        // Buscar el DTO de la ruta en la caché para obtener los puntos de la polilínea
        val selectedRouteDto = _rawPublicTransportRoutesDTOs.find { it.id == routeId }

        // An unknown id only sets publicTransportLoadError and leaves the current selection
        // unchanged.
        if (selectedRouteDto == null) {
            Log.e(TAG, "handleSelectPublicTransportRoute: No se encontró la ruta DTO con id '$routeId' en la caché _rawPublicTransportRoutesDTOs.")
            _uiState.update {
                it.copy(
                    publicTransportLoadError = "Error: No se pudieron encontrar los detalles de la ruta seleccionada."
                )
            }
            return
        }

        Log.d(TAG, "handleSelectPublicTransportRoute: Ruta encontrada: '${selectedRouteDto.name}'")

        // An empty path still selects the route, with nothing drawn.
        val polylinePointsForMap: List<LatLng> = selectedRouteDto.pathAsLatLng

        if (polylinePointsForMap.isEmpty()) {
            Log.w(TAG, "handleSelectPublicTransportRoute: La ruta '${selectedRouteDto.name}' no tiene puntos de polilínea para dibujar.")
            // Se seleccionará la ruta pero sin polilínea si está vacía.
        } else {
            Log.i(TAG, "handleSelectPublicTransportRoute: Ruta '${selectedRouteDto.name}' tiene ${polylinePointsForMap.size} puntos listos para la UI.")
        }

        val boundsBuilder = LatLngBounds.builder()
        polylinePointsForMap.forEach { point -> boundsBuilder.include(point) }
        try {
            // build throws IllegalStateException only when no point was included; with one point
            // it gives a zero-size box.
            boundsBuilder.build()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "No se pudieron crear los bounds para la ruta (probablemente < 2 puntos).", e)
        }

        // The selection id and the polyline are written together, and
        // selectedTransportRouteDomainModel is cleared.
        _uiState.update {
            it.copy(
                showTransportSearchResults = false,
                selectedPublicTransportRouteId = routeId,
                currentRoutePolyline = polylinePointsForMap,
                isLoadingPublicTransportRouteDetails = false,
                selectedTransportRouteDomainModel = null
            )
        }

        viewModelScope.launch {
            loadPublicTransportRoute(routeId)
        }
    }
    private fun fetchSimulatedDomainRouteById(routeId: String): el.colector.model.PublicTransportRoute? {
        // Rutas de dominio simuladas
        val simulatedOriginalDomainRoutes = listOf(
            el.colector.model.PublicTransportRoute("ruta_1", "Ruta 101 - Centro a Norte", null, null, null, null, "polyline_key_for_ruta_1", emptyList(), null),
            el.colector.model.PublicTransportRoute("ruta_2", "Ruta 202 - Este a Oeste", null, null, null, null, "polyline_key_for_ruta_2", emptyList(), null),
            el.colector.model.PublicTransportRoute("ruta_3", "Circular Sur", null, null, null, null, "polyline_key_for_ruta_3", emptyList(), null)
        )

        return simulatedOriginalDomainRoutes.find { it.id == routeId } ?: run {
            Log.w(TAG, "fetchSimulatedDomainRouteById: No se encontró la ruta de dominio simulada para el ID: $routeId. Revisa los IDs en simulatedOriginalDomainRoutes.")
            null
        }
    }
    private fun handleClearSelectedPublicTransportRoute() {
        Log.d(TAG, "handleClearSelectedPublicTransportRoute: Limpiando selección de ruta de transporte público.")
        _uiState.update {
            it.copy(
                selectedRouteInfo = null,
                selectedRouteBounds = null,
                currentRoutePolyline = emptyList(),
                selectedPublicTransportRouteStops = emptyList(),
                isLoadingPublicTransportRouteDetails = false,
                selectedTransportRouteDomainModel = null // Limpiar el modelo de dominio
            )
        }
    }

    /**
     * The trimmed code is the document id in membership_codes, so " ABC " and "ABC" redeem the
     * same code.
     */
    fun validateAndRedeemCode(inputCode: String, userId: String) {
        val cleanCode = inputCode.trim() // Evita espacios accidentales
        if (cleanCode.isBlank()) {
            viewModelScope.launch { _uiEvent.send(UiEvent.ShowToast("Por favor escribe un código.")) }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            // Set from IO. The flag is cleared on both outcomes, by handleRedeemSuccess or
            // handleRedeemFailure.
            _uiState.update { it.copy(isValidatingMembershipCode = true) }

            try {
                // La transacción impide que el mismo código se canjee dos veces
                firestore.runTransaction { transaction ->
                    val codeRef = firestore.collection("membership_codes").document(cleanCode)
                    val userRef = firestore.collection("users").document(userId)

                    // Firestore transactions need every read before any write, so the code is read
                    // first. The function may be run again on contention, so it works only through
                    // transaction.
                    val snapshot = transaction.get(codeRef)

                    if (!snapshot.exists()) {
                        // Throwing aborts the transaction with no writes. The exception comes out
                        // of await, and its message becomes the toast, such as "El código no
                        // existe.".
                        throw FirebaseFirestoreException("El código no existe.", FirebaseFirestoreException.Code.ABORTED)
                    }
                    // Sin el campo "isUsed" el código se trata como ya usado
                    if (snapshot.getBoolean("isUsed") ?: true) {
                        throw FirebaseFirestoreException("Este código ya fue utilizado.", FirebaseFirestoreException.Code.ABORTED)
                    }

                    // Marcamos como usado
                    transaction.update(codeRef, "isUsed", true)
                    transaction.update(codeRef, "usedBy", userId)
                    transaction.update(codeRef, "usedAt", FieldValue.serverTimestamp())

                    // Expiry is 30 days from the device clock, unlike usedAt, which takes the
                    // server time.
                    val expirationTime = Calendar.getInstance().apply {
                        add(Calendar.DAY_OF_YEAR, 30)
                    }.time

                    // Activamos al usuario
                    transaction.update(userRef, "membershipActive", true)
                    transaction.update(userRef, "membershipExpiresAt", expirationTime)
                    transaction.update(userRef, "statusDetail", "offline")

                }.await()

                // Éxito
                withContext(Dispatchers.Main) {
                    handleRedeemSuccess()
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    handleRedeemFailure(e)
                }
            }
        }
    }

    private fun handleRedeemSuccess() {
        _uiState.update { it.copy(isValidatingMembershipCode = false) }
        sendUiEvent(UiEvent.ShowToast("¡Membresía activada por 30 días!"))
    }

    private fun handleRedeemFailure(e: Exception) {
        Log.e("MainViewModel", "validateAndRedeemCode: canje rechazado", e)
        _uiState.update { it.copy(isValidatingMembershipCode = false) }
        sendUiEvent(UiEvent.ShowToast(e.message ?: "No se pudo canjear el código."))
    }

    private fun handleLoadDriverInitialStatus(event: MainMapEvent.LoadDriverInitialStatus) {
        viewModelScope.launch { loadDriverInitialStatus(event, this@MainViewModel) }
    }

    // Moves the driver online or offline: updates the Firestore profile, starts or stops
    // the location reporting service, cleans up location data and updates the UI state.
    private fun handleSetDriverOnlineStatus(event: MainMapEvent.SetDriverOnlineStatus) {
        viewModelScope.launch(Dispatchers.IO) {
            val appContext = getApplication<Application>()
            val userId = event.userId

            Log.d("MainViewModel", "INICIO: handleSetDriverOnlineStatus en Dispatchers.IO. User: $userId, Desired: ${event.desiredOnlineStatus}")

            // A blank id stops before the loading flag is raised.
            if (userId.isBlank()) {
                Log.e("MainViewModel", "Abortado: userId está en blanco.")
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isLoadingUserStatus = false, generalErrorMessage = "No se pudo identificar al usuario conductor.") }
                }
                return@launch
            }

            // Going online needs fine location specifically, so coarse-only access is refused.
            // Going offline needs no permission.
            if (event.desiredOnlineStatus && !_uiState.value.fineLocationPermissionGranted) {
                Log.w("MainViewModel", "Abortado: Intento de poner ONLINE sin permisos de ubicación.")
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isLoadingUserStatus = false, generalErrorMessage = "Se requiere permiso de ubicación para conectarse.") }
                    onEvent(MainMapEvent.PermissionsNeeded)
                }
                return@launch
            }

            // The snapshot is taken on Main together with raising the loading flag. Its role and
            // route ids decide the writes below.
            val currentStateSnapshot = withContext(Dispatchers.Main) {
                _uiState.update { it.copy(isLoadingUserStatus = true) }
                _uiState.value
            }
            val currentUserActualRole = currentStateSnapshot.userRole

            try {
                // Example: a PUBLIC_DRIVER going online with associatedRouteId "r7" writes
                // isOnline true, statusDetail, a server lastOnlineTimestamp and
                // currentOperatingRouteId "r7". Going offline deletes currentOperatingRouteId, and
                // other roles leave that field alone.
                val userDocUpdates = hashMapOf<String, Any?>("isOnline" to event.desiredOnlineStatus)
                // The status text beside the flag, where the status readers look for it.
                userDocUpdates["statusDetail"] = (if (event.desiredOnlineStatus) DriverStatus.ONLINE else DriverStatus.OFFLINE).toStringForFirestore()
                if (event.desiredOnlineStatus) {
                    userDocUpdates["lastOnlineTimestamp"] = FieldValue.serverTimestamp()
                }
                if (currentUserActualRole == UserRole.PUBLIC_DRIVER) {
                    if (event.desiredOnlineStatus) {
                        if (!currentStateSnapshot.associatedRouteId.isNullOrBlank()) {
                            userDocUpdates["currentOperatingRouteId"] = currentStateSnapshot.associatedRouteId
                        } else {
                            userDocUpdates["currentOperatingRouteId"] = FieldValue.delete()
                        }
                    } else {
                        userDocUpdates["currentOperatingRouteId"] = FieldValue.delete()
                    }
                }
                // update fails when the users document does not exist, and that ends in the catch
                // below.
                firestore.collection("users").document(userId).update(userDocUpdates).await()
                Log.i("MainViewModel", "ÉXITO: Perfil de 'users' actualizado a isOnline=${event.desiredOnlineStatus} para $userId")

                if (event.desiredOnlineStatus) {
                    Log.d("MainViewModel", "Iniciando lógica para ponerse ONLINE...")
                    // The service is started only after the profile write succeeded, with the
                    // driver id as an extra.
                    val streamingServiceIntent = Intent(appContext, LiveLocationReporterService::class.java).apply {
                        putExtra("el.colector.features.driver_tools_feature.service.EXTRA_DRIVER_ID", userId)
                    }
                    // A service started this way must call startForeground shortly after it
                    // starts.
                    ContextCompat.startForegroundService(appContext, streamingServiceIntent)
                    Log.i("MainViewModel", "LiveLocationReporterService INICIADO para $userId")
                    fetchDeviceLocationInternal(isOnlineStatusChange = true)
                } else {
                    Log.d("MainViewModel", "Iniciando lógica para ponerse OFFLINE...")
                    appContext.stopService(Intent(appContext, LiveLocationReporterService::class.java))
                    Log.i("MainViewModel", "LiveLocationReporterService DETENIDO para $userId")

                    // Going offline drops any trip shown locally.
                    if (_uiState.value.currentTripDetails != null) {
                        _uiState.update { it.copy(currentTripDetails = null, currentTripStops = emptyList()) }
                    }
                    when (currentUserActualRole) {
                        UserRole.PUBLIC_DRIVER -> {
                            val routeThatWasOperated = currentStateSnapshot.currentOperatingRouteId
                            if (!routeThatWasOperated.isNullOrBlank()) {
                                // Uses currentOperatingRouteId from the snapshot, that is, the
                                // route in state before this change.
                                publicTransportRepository.removeActiveDriverFromRoute(routeThatWasOperated, userId)
                            }
                            // A Firestore delete succeeds even if the document is absent.
                            firestore.collection("driver_live_locations").document(userId).delete().await()
                            Log.i("MainViewModel", "Conductor PÚBLICO $userId eliminado de sus colecciones activas.")
                        }
                        UserRole.PRIVATE_DRIVER -> {
                            firestore.collection("driver_live_locations").document(userId).delete().await()
                            Log.i("MainViewModel", "Conductor PRIVADO $userId eliminado de 'driver_live_locations'.")
                        }
                        else -> {
                            Log.d("MainViewModel", "Poniendo offline a un rol que no es conductor (${currentUserActualRole}), no se limpia ninguna colección de ubicación.")
                        }
                    }
                }

                // Actualizar estados globales
                val newUiStatus = if (event.desiredOnlineStatus) UiDriverStatus.ONLINE else UiDriverStatus.OFFLINE
                val newRepoStatus = if (event.desiredOnlineStatus) DriverStatus.ONLINE else DriverStatus.OFFLINE
                // Local preferences change only after the server write and the service work
                // succeeded.
                userPreferencesRepository.updateDriverStatus(newRepoStatus)
                Log.i("MainViewModel", "ÉXITO: UserPreferencesRepository actualizado localmente a: ${newRepoStatus.name}")

                withContext(Dispatchers.Main) {
                    _uiState.update {
                        it.copy(
                            isDriverOnline = event.desiredOnlineStatus,
                            driverStatus = newUiStatus,
                            isLoadingUserStatus = false,
                            generalErrorMessage = null,
                            isCurrentUserLocationCenteredOnMap = event.desiredOnlineStatus
                        )
                    }
                    if (!event.desiredOnlineStatus) {
                        onEvent(MainMapEvent.PassengerLeftBus)
                    }
                }
                Log.i("MainViewModel", "FIN: handleSetDriverOnlineStatus completado con éxito.")

            } catch (e: Exception) {
                // Any failure clears the loading flag and shows the message. Firestore writes
                // already made are not rolled back.
                Log.e("MainViewModel", "EXCEPCIÓN en handleSetDriverOnlineStatus", e)
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isLoadingUserStatus = false, generalErrorMessage = e.message ?: "Error al actualizar estado") }
                    if (!event.desiredOnlineStatus) {
                        onEvent(MainMapEvent.PassengerLeftBus)
                    }
                }
                if (event.desiredOnlineStatus) {
                    // A failed attempt to go online stops the service; stopping one that never
                    // started has no effect.
                    appContext.stopService(Intent(appContext, LiveLocationReporterService::class.java))
                }
            }
        }
    }

    private fun handleToggleDriverOnlineStatus(event: MainMapEvent.ToggleDriverOnlineStatus) {
        if (event.userId.isNullOrBlank()) {
            Log.e("MainViewModel", "ToggleDriverOnlineStatus: userId es nulo o vacío.")
            _uiState.update { it.copy(generalErrorMessage = "Error de identificación de usuario.") }
            return
        }

        val currentUiState = _uiState.value
        val currentDriverStatusInUi = currentUiState.driverStatus

        if (currentUiState.providedUserId == event.userId && currentDriverStatusInUi == UiDriverStatus.LOADING) {
            Log.w("MainViewModel", "ToggleDriverOnlineStatus: Intento de cambiar estado para ${event.userId} mientras ya está cargando. Ignorando.")
            return
        }

        val newDesiredStatus = currentDriverStatusInUi != UiDriverStatus.ONLINE
        Log.d("MainViewModel", "ToggleDriverOnlineStatus: Current status in UI: $currentDriverStatusInUi, New desired status for ${event.userId}: $newDesiredStatus")

        onEvent(
            MainMapEvent.SetDriverOnlineStatus(
                userId = event.userId,
                desiredOnlineStatus = newDesiredStatus,
                forceLocationRefreshIfOnline = true
            )
        )
    }

    /**
     * Used for private rides only; the result goes to privateRidePolyline, not
     * currentRoutePolyline.
     */
    private fun getDirections(origin: LatLng, destination: LatLng) {
        viewModelScope.launch {
            // routingErrorMessage carries progress and success text as well as the empty-route
            // message. Exceptions are reported in generalErrorMessage instead.
            _uiState.update { it.copy(routingErrorMessage = "Calculando ruta...") }
            try {
                // routePoints blocks on the network, hence Dispatchers.IO.
                val path = withContext(Dispatchers.IO) {
                    routePoints(origin, destination)
                }

                // A null result throws here and is reported through the catch below as
                // generalErrorMessage, not as routingErrorMessage.
                if (path!!.isNotEmpty()) {
                    _uiState.update {
                        it.copy(
                            routingErrorMessage = "Ruta para el viaje privado encontrada.",
                            privateRidePolyline = path
                        )
                    }
                    Log.i("MainViewModel", "Ruta de viaje privado obtenida con ${path.size} puntos.")
                } else {
                    _uiState.update {
                        it.copy(
                            routingErrorMessage = "No se pudo calcular una ruta."
                        )
                    }
                    Log.w("MainViewModel", "La API de Directions no devolvió ninguna ruta.")
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error al obtener la ruta de Directions API: ${e.message}", e)
                _uiState.update {
                    it.copy(
                        generalErrorMessage = "Error al calcular la ruta: ${e.localizedMessage}"
                    )
                }
            }
        }
    }

    /**
     * Asks Directions for the route between the two points and decodes its overview polyline.
     * Blocking: callers run it on Dispatchers.IO.
     */
    private fun routePoints(origin: LatLng, destination: LatLng): List<LatLng>? {
        // await here is the Directions client's blocking call. Only the first route's overview
        // polyline is used. With no route the list is empty, and request errors throw to the
        // caller.
        val result = DirectionsApi.newRequest(geoApiContext)
            .origin(com.google.maps.model.LatLng(origin.latitude, origin.longitude))
            .destination(com.google.maps.model.LatLng(destination.latitude, destination.longitude))
            .await()
        return result.routes.firstOrNull()?.overviewPolyline?.decodePath()?.map { LatLng(it.lat, it.lng) } ?: emptyList()
    }

    /**
     * Clears driver and search fields in state only; services, listeners and Firestore are not
     * touched. isDisplayingSpecificRouteDetailView here is the state field, separate from the
     * private flow of the same name.
     */
    private fun clearDriverStateOnSignOutInternal() {
        Log.d("MainViewModel", "Cerrando sesión del conductor y limpiando estado específico del conductor.")
        _uiState.update {
            it.copy(
                driverStatus = UiDriverStatus.UNKNOWN,
                isLoadingUserStatus = false,
                isDriverModeActive = false,
                vehicleDepartedPanelInfo = null,
                nearbyRoutesForDepartedVehiclePanel = null,
                showDepartedVehiclePanel = false,
                generalErrorMessage = null,
                transportStatusMessage = null,
                friendlyErrorMessage = null,
                loggedInDriver = null,
                selectedVehicleTypeForRide = null,

                // Limpiar datos de viaje específicos
                currentSearchQuery = "",
                searchResults = emptyList(),
                selectedDestination = null,
                destinationLatLng = null,
                isSearchActive = false,
                isLoadingSearchResults = false,
                isLoadingSelectedDestinationDetails = false,
                driverErrorMessage = null,
                phoneNumberError = null,
                driverPhoneNumber = null,
                currentTransportRoutePolyline = null,
                positionedVehicleMarkers = emptyList(),
                positionedStationMarkers = emptyList(),
                isDisplayingSpecificRouteDetailView = false,
                currentRouteToDisplay = null,
            )
        }
    }

    private fun handleRequestVehicleType(generalVehicleType: VehicleType) {
        Log.d("MainViewModel", "Solicitando viaje con vehículo (tipo general): $generalVehicleType")
        val privateVehType = generalVehicleType.toPrivateVehicleType()

        _uiState.update {
            it.copy(
                vehicleDepartedPanelInfo = null,
                nearbyRoutesForDepartedVehiclePanel = null,
                showDepartedVehiclePanel = false,
                isLoadingPublicTransportRouteDetails = false,
                generalErrorMessage = null,
                transportStatusMessage = null,
                selectedVehicleTypeForRide = privateVehType,
                currentSearchQuery = "",
                searchResults = emptyList(),
                selectedDestination = null,
                destinationLatLng = null,
                isSearchActive = false,
                isLoadingSearchResults = false,
                isLoadingSelectedDestinationDetails = false,
                nearbyVehiclesMessage = "",
                allNearbyVehicles = emptyList(), // Asegurar que se limpia
                currentTransportRoutePolyline = null,
                positionedVehicleMarkers = emptyList(),
                positionedStationMarkers = emptyList(),
                isDisplayingSpecificRouteDetailView = false,
                currentRouteToDisplay = null,
                vehicleErrorMessage = null,
                selectedTransportRoute = null,
                visibleVehicles = emptyList(),
                showNearbyVehiclesPanel = false,
            )
        }
        if (_isDisplayingSpecificRouteDetailView.value) {
            handleExitSpecificPublicTransportRouteDetailView()
        }
        if (_uiState.value.userLocation == null && (_uiState.value.fineLocationPermissionGranted || _uiState.value.coarseLocationPermissionGranted)) {
            Log.d("MainViewModel", "handleRequestVehicleType: User location es null, intentando obtenerla.")
            fetchDeviceLocationInternal()
        }

        // This calls openPrivateRideRequest with this ViewModel, after the synchronous state
        // reset above has been applied.
        viewModelScope.launch {
            openPrivateRideRequest(privateVehType, this@MainViewModel, generalVehicleType)
        }
    }

    /**
     * Writes currentSearchQuery, not destinationSearchQuery, and clears searchResults. Only a
     * non-blank place name is added to recent searches.
     */
    private fun handleDestinationSelectedFromSearch(event: MainMapEvent.DestinationSelectedFromSearch) {
        Log.d("MainViewModel", "Destino seleccionado de la búsqueda: ID=${event.place.id}, Name=${event.place.name}, Address=${event.place.address}")
        _uiState.update {
            it.copy(
                selectedDestination = event.place,
                currentSearchQuery = event.place.name ?: "", // Actualizar la caja de búsqueda con el nombre del lugar seleccionado
                searchResults = emptyList(), // Limpiar predicciones
            )
        }
        // Añadir el destino al historial de búsquedas reciente
        val placeName = event.place.name
        if (placeName != null && placeName.isNotBlank()) {
            addSearchToRecentAndUpdateUi(placeName)
        }
    }

    private fun handleDestinationSelectedFromMap(event: MainMapEvent.DestinationSelectedFromMap) {
        Log.w("MainViewModel", "handleDestinationSelectedFromMap ejecutado. Crea un PlaceDetail genérico para ${event.latLng}.")
        val generatedPlaceName = "Destino del mapa (${String.format("%.4f", event.latLng.latitude)}, ${String.format("%.4f", event.latLng.longitude)})"
        val placeFromMap = PlaceDetail(
            id = "map_selected_${event.latLng.latitude}_${event.latLng.longitude}",
            name = generatedPlaceName,
            address = "Lat: ${event.latLng.latitude}, Lng: ${event.latLng.longitude}",
            latLng = event.latLng
        )

        _uiState.update {
            it.copy(
                selectedDestination = placeFromMap,
                currentSearchQuery = placeFromMap.name ?: "",
                searchResults = emptyList()
            )
        }
        addSearchToRecentAndUpdateUi(generatedPlaceName)
    }

    private fun handleConfirmRideRequestDetails() {
        viewModelScope.launch {
            // Validates origin, destination and a vehicle type other than NONE, then prices the
            // straight-line distance. Each failed check writes its own message and clears the
            // loading flags. This one snapshot is all that is read, so later state changes do not
            // affect the calculation.
            val stateSnapshot = _uiState.value
            val originLatLng = stateSnapshot.userLocation
            val destinationPlaceDetail = stateSnapshot.selectedDestination
            val vehicleTypeForFareCalc = stateSnapshot.selectedVehicleTypeForRide

            Log.d("MainViewModel", "Confirmando detalles: Origen=$originLatLng, Destino=${destinationPlaceDetail?.name}, Vehículo (PrivateType)=$vehicleTypeForFareCalc")

            if (originLatLng == null) {
                _uiState.update {
                    it.copy(
                        generalErrorMessage = "No se pudo obtener tu ubicación para calcular la tarifa.",
                        isLoadingFare = false,
                        isCalculatingAllOffers = false
                    )
                }
                return@launch
            }

            val destinationLatLng = destinationPlaceDetail?.latLng
            if (destinationLatLng == null) {
                _uiState.update {
                    it.copy(
                        generalErrorMessage = "Por favor, selecciona un destino válido para calcular la tarifa.",
                        isLoadingFare = false,
                        isCalculatingAllOffers = false
                    )
                }
                return@launch
            }

            if (vehicleTypeForFareCalc == null || vehicleTypeForFareCalc == PrivateVehicleType.NONE) {
                val errorMsg = if (vehicleTypeForFareCalc == null) {
                    "Error: Tipo de vehículo no especificado para calcular la tarifa."
                } else {
                    "Error: El tipo de vehículo 'NONE' no es válido para calcular la tarifa."
                }
                _uiState.update {
                    it.copy(
                        generalErrorMessage = errorMsg,
                        isLoadingFare = false,
                        isCalculatingAllOffers = false
                    )
                }
                Log.e("MainViewModel", "Error en tipo de vehículo para tarifa: $vehicleTypeForFareCalc")
                return@launch
            }

            _uiState.update {
                it.copy(
                    isLoadingFare = true,
                    estimatedFare = null,
                    generalErrorMessage = null,
                    isCalculatingAllOffers = true
                )
            }

            try {
                val originLocation = Location("origin")
                originLocation.latitude = originLatLng.latitude
                originLocation.longitude = originLatLng.longitude

                val destinationLocation = Location("destination")
                destinationLocation.latitude = destinationLatLng.latitude
                destinationLocation.longitude = destinationLatLng.longitude

                // Location.distanceTo gives the straight-line distance on the ellipsoid, not the
                // road distance. Example: 7.2 km by MOTORCYCLE at 14:00 falls in the 10 km band
                // and costs 3.50.
                val distanceInMeters = originLocation.distanceTo(destinationLocation).toDouble()
                Log.d("MainViewModel", "Distancia calculada: $distanceInMeters metros")

                // Identical origin and destination give 0 and stop here.
                if (distanceInMeters <= 0) {
                    _uiState.update {
                        it.copy(
                            generalErrorMessage = "No se pudo calcular la distancia o es inválida.",
                            isLoadingFare = false,
                            isCalculatingAllOffers = false
                        )
                    }
                    return@launch
                }

                val calculatedFareForMainDisplay = calculateFareByDistanceRanges(
                    distanceInMeters,
                    vehicleTypeForFareCalc,
                    false,
                    false
                )

                Log.d("MainViewModel", "Tarifa calculada por calculateFareByDistanceRanges: $calculatedFareForMainDisplay")

                if (calculatedFareForMainDisplay != null) {
                    _uiState.update {
                        it.copy(
                            isLoadingFare = false,
                            estimatedFare = calculatedFareForMainDisplay
                        )
                    }
                } else {
                    // generalErrorMessage was cleared before calculating, so a non-null value here
                    // is the out-of-range text written by calculateFareByDistanceRanges; otherwise
                    // the generic text is used.
                    val existingErrorMessage = _uiState.value.generalErrorMessage
                    _uiState.update {
                        it.copy(
                            generalErrorMessage = existingErrorMessage ?: "No se pudo calcular la tarifa para la ruta y vehículo seleccionados.",
                            isLoadingFare = false,
                            estimatedFare = null,
                            isCalculatingAllOffers = false
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error durante el cálculo de tarifa o preparación de datos", e)
                _uiState.update {
                    it.copy(
                        generalErrorMessage = "Ocurrió un error al calcular la tarifa. (${e.localizedMessage})",
                        isLoadingFare = false,
                        estimatedFare = null,
                        isCalculatingAllOffers = false
                    )
                }
            }
        }
    }


    private fun handleSubmitRideRequest(
        origin: LatLng,
        originAddress: String,
        destination: LatLng,
        destinationAddress: String,
        vehicleType: PrivateVehicleType,
        estimatedFare: Double
    ) {
        val currentUser = firebaseAuth.currentUser
        if (currentUser == null) {
            _uiState.update { it.copy(generalErrorMessage = "Error: Usuario no autenticado.") }
            return
        }
        onEvent(MainMapEvent.SubmitRideRequest(origin, originAddress, destination, destinationAddress, vehicleType, estimatedFare))
    }

    /**
     * viewModelScope coroutines are cancelled when the view model is cleared, but Firestore
     * listeners are not, so they are removed here.
     */
    override fun onCleared() {
        super.onCleared()
        Log.d("MainViewModel", "MainViewModel: onCleared() llamado.")
        cancelAllFirestoreListeners()
        stopListeningToRideStatus()
    }

    /**
     * Only signs out. Listener removal and the state reset are left to the auth collector in init.
     */
    fun userInitiatedSignOut() {
        Log.d("MainViewModel", "MainViewModel: Usuario inició logout.")
        firebaseAuth.signOut()
    }

    /**
     * Resets the navigation latch first, then every ride request field in one update, including
     * currentTripId and the private ride polyline.
     */
    private fun handleExitRideRequestModeInternal() {
        Log.i("MainViewModel", "[MODO URGENTE] LIMPIEZA TOTAL Y ATÓMICA: Reseteando todos los estados.")
        _isPrivateRideNavigationInitiated.value = false
        Log.d("MainViewModel", "BANDERA DE NAVEGACIÓN RESETEADA: _isPrivateRideNavigationInitiated = false")

        _uiState.update{
            it.copy(
                userLocationError = null, generalErrorMessage = null,
                isRequestingRideMode = false, activePrivateRideRequest = null, isSearchingForDriver = false,
                isLoadingFare = false, estimatedFare = null, privateRideRequestError = null,
                isCalculatingAllOffers = false,
                selectedDestination = null, selectedVehicleTypeForRide = null, currentTripId = null,
                currentSearchQuery = "", searchResults = emptyList(), privateRidePolyline = emptyList(),
                isSubmittingRide = false, isRideRequestSheetVisible = false, isRouteVisible = false,
            )
        }
    }

    /**
     * Example: with coarse only, fineLocationPermissionGranted becomes false and a soft message is
     * set, but the location is still fetched and generalErrorMessage is left as it was.
     * handleSetDriverOnlineStatus will then refuse to go online.
     */
    fun handlePermissionsResultInternal(fineLocationGranted: Boolean, coarseLocationGranted: Boolean) {
        Log.d("MainViewModel", "Resultado de permisos: Fine=$fineLocationGranted, Coarse=$coarseLocationGranted")
        // fineLocationPermissionGranted follows fine location only. Coarse-only access still fetches the
        // location below, with a softer message asking for precise access.
        _uiState.update { currentState ->
            currentState.copy(
                fineLocationPermissionGranted = fineLocationGranted,
                coarseLocationPermissionGranted = coarseLocationGranted,
                userLocationError = when {
                    fineLocationGranted -> null
                    coarseLocationGranted -> "Para una mejor experiencia, concede ubicación precisa."
                    else -> "Se necesitan permisos de ubicación para la funcionalidad del mapa."
                }
            )
        }

        if (!fineLocationGranted && !coarseLocationGranted) {
            Log.w("MainViewModel", "Permisos de ubicación DENEGADOS. No se obtendrá la ubicación.")
        } else {
            Log.i("MainViewModel", "Permiso de ubicación CONCEDIDO. Procediendo a obtener ubicación.")
            // Without a pending location error, any general error message is cleared
            if (_uiState.value.userLocationError == null) {
                _uiState.update { it.copy(generalErrorMessage = null) }
            }
            fetchDeviceLocationInternal()
        }
    }

    /**
     * One location request through LocationRepository. On success userLocation is set, and a
     * driver who is online in state also gets driver location and profile location writes. Errors
     * only clear the loading flags, except a SecurityException, which also marks fine permission
     * as not granted.
     */
    private fun fetchDeviceLocationInternal(isInitialFetch: Boolean = false, isOnlineStatusChange: Boolean = false) {
        Log.d("MainViewModel", "fetchDeviceLocationInternal llamado. isInitialFetch: $isInitialFetch, isOnlineStatusChange: $isOnlineStatusChange")
        viewModelScope.launch {
            // At the start the initial and device-fetch flags are only raised, never lowered, so a
            // normal call keeps a running initial fetch visible.
            _uiState.update {
                it.copy(
                    isLoadingUserLocation = true,
                    isFetchingInitialUserLocation = isInitialFetch || it.isFetchingInitialUserLocation,
                    isFetchingDeviceLocation = isInitialFetch || it.isFetchingDeviceLocation
                )
            }
            try {
                when (val locationResult = locationRepository.getCurrentLocation()) {
                    is Result.Success -> {
                        // A success carrying null data throws and ends in the catch below, which
                        // clears the loading flags.
                        val newLocationData: LatLng = locationResult.data ?: throw IllegalStateException("Ubicación no disponible")
                        Log.i("MainViewModel", "fetchDeviceLocationInternal: Ubicación obtenida: $newLocationData")

                        _uiState.update {
                            it.copy(
                                userLocation = newLocationData,
                                isLoadingUserLocation = false,
                                isFetchingInitialUserLocation = if (isInitialFetch) false else it.isFetchingInitialUserLocation,
                                lastUserLocationUpdateTime = System.currentTimeMillis(),
                                isFetchingDeviceLocation = false
                            )
                        }

                        // ==========================================
                        // === LÓGICA DE FIRESTORE DUAL ===
                        // ==========================================

                        // Creamos el objeto GeoPoint para el enlace
                        val geoPoint = GeoPoint(newLocationData.latitude, newLocationData.longitude)

                        Log.d("MainViewModel", "[DriverConsoleLink] Ubicación enviada al link: $geoPoint")

                        // State is read again after the location update, so role and online flag
                        // are current at this point.
                        val currentUiState = _uiState.value

                        // Validamos: ¿Es conductor y está ONLINE?
                        if (currentUiState.userRole.isDriver && currentUiState.isDriverOnline) {

                            Log.i("MainViewModel", ">>> CONDUCTOR ONLINE DETECTADO. EJECUTANDO ACTUALIZACIÓN DOBLE <<<")

                            // 1. Actualizar Servicio Activo
                            updateDriverLocationInFirestore(newLocationData.latitude, newLocationData.longitude)

                            // 2. Actualizar Perfil de Usuario
                            val userId = firebaseAuth.currentUser?.uid
                            // The users document gets the last location with a server timestamp. A
                            // failure is only logged and does not affect the state already set.
                            if (userId != null) {
                                try {
                                    val userUpdates = hashMapOf<String, Any>(
                                        "lastKnownLocation" to geoPoint
                                        ,
                                        // Guardamos también cuándo se actualizó
                                        "lastLocationTimestamp" to FieldValue.serverTimestamp()
                                    )

                                    firestore.collection("users").document(userId)
                                        .update(userUpdates)
                                        .await() // Esperamos confirmación

                                    Log.d("MainViewModel", "Perfil de usuario actualizado correctamente.")
                                } catch (e: Exception) {
                                    Log.e("MainViewModel", "Error actualizando perfil de usuario", e)
                                }
                            }
                        } else {
                            Log.d("MainViewModel", "No se sube ubicación: Rol=${currentUiState.userRole}, Online=${currentUiState.isDriverOnline}")
                        }

                    }  // === FIN DE BLOQUE SUCCESS ===
                    is Result.Error -> {
                        Log.e("MainViewModel", "fetchDeviceLocationInternal: Fallo al obtener ubicación", locationResult.exception)
                        // Loading flags are cleared. Fine permission is set to false only when the
                        // failure is a SecurityException; coarse permission is unchanged.
                        _uiState.update {
                            it.copy(
                                isLoadingUserLocation = false,
                                isFetchingDeviceLocation = false,
                                // Si ya teníamos permiso, lo mantenemos
                                fineLocationPermissionGranted = if (locationResult.exception is SecurityException) false else it.fineLocationPermissionGranted
                            )
                        }
                    }

                    is Result.Loading -> {
                        // Sin ubicación nueva: solo se cierran los indicadores de carga.
                        _uiState.update { it.copy(isLoadingUserLocation = false, isFetchingDeviceLocation = false) }
                    }
                }  // === FIN DEL BLOQUE WHEN ===
            } catch (e: Exception) {
                Log.e("MainViewModel", "fetchDeviceLocationInternal: Excepción general", e)
                _uiState.update { it.copy(isLoadingUserLocation = false, isFetchingDeviceLocation = false) }
            }
        }
    }





    /**
     * The collection runs until the view model is cleared, and each call adds another collector.
     * This is the only place recentSearches in state is written.
     */
    fun loadRecentSearches() {
        viewModelScope.launch {
            userPreferencesRepository.recentSearches
                .catch { e -> Log.e("MainViewModel", "loadRecentSearches: error", e) }
                .collect { recentSearches ->
                    _uiState.update { it.copy(recentSearches = recentSearches) }
                }
        }
    }

    /**
     * Blank queries are ignored. The list in state changes only through the collector in
     * loadRecentSearches.
     */
    fun addSearchToRecentAndUpdateUi(query: String) {
        if (query.isNotBlank()) {
            viewModelScope.launch {
                userPreferencesRepository.addRecentSearch(query)
            }
        }
    }
    /**
     * Second online switch, lighter than SetDriverOnlineStatus. It writes only isOnline and
     * operatingRouteId, starts no service and writes no statusDetail. When going online it also
     * fetches the location.
     */
    fun setDriverOnlineStatus(newStatusOnline: Boolean, operatingRouteIdForPublicDriver: String?) {
        Log.i("MainViewModel", "setDriverOnlineStatus INVOCADO con newStatusOnline: $newStatusOnline, operatingRouteId: $operatingRouteIdForPublicDriver. Current UI isDriverOnline: ${_uiState.value.isDriverOnline}, current userRole: ${_uiState.value.userRole}")

        val currentUser = firebaseAuth.currentUser
        val userId = currentUser?.uid
        if (userId == null) {
            Log.e("MainViewModel", "setDriverOnlineStatus: Usuario no logueado.")
            _uiState.update { it.copy(generalErrorMessage = "Usuario no autenticado para cambiar estado.") }
            return
        }

        val currentUiStateSnapshot = _uiState.value
        val currentUserActualRole = currentUiStateSnapshot.userRole
        // An UNKNOWN role, as before the first users snapshot, refuses the change.
        if (currentUserActualRole == UserRole.UNKNOWN) {
            Log.e("MainViewModel", "setDriverOnlineStatus: Rol de usuario desconocido.")
            _uiState.update { it.copy(generalErrorMessage = "No se pudo determinar el rol para cambiar estado.") }
            return
        }

        // Solo el conductor público opera sobre una ruta: la indicada o, si falta, la asociada
        val routeIdToUseForPublicDriver = if (currentUserActualRole == UserRole.PUBLIC_DRIVER) {
            // Example for PUBLIC_DRIVER: a given "r9" uses r9, while a null or blank argument
            // falls back to associatedRouteId, such as "r3". Other roles write operatingRouteId as
            // null.
            operatingRouteIdForPublicDriver?.takeIf { it.isNotBlank() }
                ?: currentUiStateSnapshot.associatedRouteId
        } else {
            null
        }

        // A public driver with no route can go offline, but not online.
        if (currentUserActualRole == UserRole.PUBLIC_DRIVER && newStatusOnline && routeIdToUseForPublicDriver.isNullOrBlank()) {
            Log.w("MainViewModel", "setDriverOnlineStatus: Conductor PÚBLICO ($userId) intentando ponerse Online sin una ruta de operación.")
            _uiState.update {
                it.copy(
                    userLocationError = null,
                    generalErrorMessage = "Debes tener una ruta asignada para operar o seleccionar una para ponerte en línea."
                )
            }
            return
        }

        viewModelScope.launch {
            try {
                val statusUpdates = hashMapOf<String, Any?>(
                    "isOnline" to newStatusOnline,
                    "operatingRouteId" to routeIdToUseForPublicDriver
                )
                // Local state changes only after Firestore accepts the write; on failure
                // isDriverOnline stays as it was and the error is only logged, not put in generalErrorMessage.
                firestore.collection("users").document(userId)
                    .update(statusUpdates)
                    .await()

                _uiState.update { it.copy(isDriverOnline = newStatusOnline) }
                if (newStatusOnline) {
                    fetchDeviceLocationInternal(isInitialFetch = false, isOnlineStatusChange = true)
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "setDriverOnlineStatus: error actualizando estado (rol=$currentUserActualRole)", e)
            }
        }
    }

    /**
     * State is captured now, and UpdateDriverLocationAction runs later with these values even if
     * state changes meanwhile. With no signed-in user nothing is sent.
     */
    fun updateDriverLocationInFirestore(latitude: Double, longitude: Double) {
        val currentUserId = firebaseAuth.currentUser?.uid ?: return
        val currentUiState = _uiState.value
        val currentUserRole = currentUiState.userRole
        val currentDriverType = currentUiState.currentUser?.driverType

        viewModelScope.launch {
            UpdateDriverLocationAction(latitude, longitude, currentUserId, currentUserRole, currentDriverType, currentUiState, this@MainViewModel).run()
        }
    }
    private fun launchReverseGeocoding(latLng: LatLng, isDestinationSelection: Boolean = false) {
        viewModelScope.launch {
            performReverseGeocodingInternal(isDestinationSelection, latLng)
        }
    }
    /**
     * Broader than onPassengerFlowFinished. It also clears pickup, destination, route polylines
     * and the pending navigation event, then resets the latch.
     */
    fun forcePassengerReset() {
        Log.i("MainViewModel_RESET", "¡¡¡FORZANDO RESET TOTAL DEL PASAJERO!!!")

        _uiState.update { currentState ->
            currentState.copy(
                // Resetear datos del viaje
                pickupLatLng = null, pickupAddress = "", isLoadingPickupDetails = false,
                destinationLatLng = null, isLoadingSelectedDestinationDetails = false,

                // Resetear estado de los viajes
                activeRideRequestId = null,
                activeRideRequestDetails = null,
                assignedDriverDetails = null,
                initiatePrivateRideNavigationEvent = null,
                currentRouteBackendPolyline = null,
                partialRoutePolylineForDriverApproach = emptyList(),

                // Resetear banderas de navegación
                shouldNavigateToPassengerRequestRide = false,
                shouldNavigateToPassengerInRideTracking = false,
                shouldPassengerNavigateBackToHomeFromPassengerInRideTracking = false,

                // Resetear la lista de viajes
                rideRequestsList = emptyList()
            )
        }

        // Reseteamos también el cerrojo
        _isPrivateRideNavigationInitiated.value = false
        Log.i("MainViewModel_RESET", "RESET TOTAL COMPLETADO. Todas las banderas de navegación están en FALSE.")
    }
    fun clearViewedRideDetails() {
        // Checks and clears viewedRideRequestDetails inside _uiState, a different field from the
        // _viewedRideRequestDetails flow.
        if (_uiState.value.viewedRideRequestDetails == null) {
            Log.d(TAG, "clearViewedRideDetails: El estado ya estaba limpio, no se necesita acción.")
            return
        }
        viewModelScope.launch {
            Log.d(TAG, "clearViewedRideDetails: Limpiando el estado de la vista previa del viaje.")
            _uiState.update { currentState ->
                currentState.copy(
                    viewedRideRequestDetails = null
                )
            }
        }
    }

    fun onPrivateRideNavigationEventConsumed() {
        // Sets the event that EnterPrivateRideMode stored in state back to null.
        _uiState.update { it.copy(initiatePrivateRideNavigationEvent = null) }
        Log.d(TAG, "Evento de navegación de viaje privado CONSUMIDO y puesto a NULL.")
    }

    /**
     * The auth collector calls this on every sign-in. With no user it does nothing; a token
     * failure or a missing users document is only logged.
     */
    fun storeFcmToken() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val userId = firebaseAuth.currentUser?.uid ?: return@launch

                val token = FirebaseMessaging.getInstance().token.await() // Espera el token
                Log.i("MainViewModel_FCM", "Token FCM obtenido")

                firestore.collection("users").document(userId)
                    .update("fcmToken", token)
                    .await() // Espera a que se guarde en Firestore

                Log.i("MainViewModel_FCM", "Token FCM guardado exitosamente en Firestore para el usuario $userId")
            } catch (e: Exception) {
                Log.e("MainViewModel_FCM", "Error al obtener o guardar el token de FCM", e)
            }
        }
    }
    /**
     * Called by listenToActiveTrip on errors and missing documents, and by
     * handleActiveTripFinished.
     */
    fun onPassengerFlowFinished() {
        Log.i(TAG, "onPassengerFlowFinished: INVOCADO para la limpieza final del pasajero.")
        // Pickup and destination are kept here; use forcePassengerReset to
        // clear everything.
        _uiState.update { currentState ->
            currentState.copy(
                // Reseteamos los datos del viaje para el próximo uso
                activeRideRequestId = null,
                activeRideRequestDetails = null,
                assignedDriverDetails = null,
                rideRequestsList = emptyList(),
                // Apagamos las banderas de navegación
                shouldNavigateToPassengerInRideTracking = false,
                shouldPassengerNavigateBackToHomeFromPassengerInRideTracking = false
            )
        }
        Log.d(TAG, "onPassengerFlowFinished: Estado de la UI reseteado.")
        _isPrivateRideNavigationInitiated.value = false
        Log.i(TAG, "onPassengerFlowFinished: ¡CERROJO DESBLOQUEADO! _isPrivateRideNavigationInitiated reseteado a false.")
    }
    private fun loadUserData() {
        val uid = firebaseAuth.currentUser?.uid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val userDoc = firestore.collection("users").document(uid).get().await()
                val membershipActive = userDoc.getBoolean("membershipActive") ?: false

                Log.d(TAG, "Datos de usuario recargados. Membresía activa: $membershipActive")

            } catch (e: Exception) {
                Log.e(TAG, "Error recargando datos de usuario", e)
            }
        }
    }
}

/**
 * Marks the request accepted by this driver and points both users at it. The users listener then
 * starts observing the trip.
 */
private suspend fun processAcceptedRide(
    driverId: String,
    driverProfile: UserProfile,
    viewModel: MainViewModel,
    rideId: String,
    passengerId: String,
    onSuccessNavigation: () -> Unit
) {
    try {
        val firestore = viewModel.firestore
        // All five updates commit together or none do. Both users' activeTripId then point at the
        // ride, which the users listener picks up.
        firestore.runBatch { batch ->
            val rideRef = firestore.collection("private_ride_requests").document(rideId)
            batch.update(rideRef, "status", TripStatus.ACCEPTED.value)
            batch.update(rideRef, "driverId", driverId)
            // Uses name, or nombreCompleto when name is null.
            batch.update(rideRef, "driverName", driverProfile.name ?: driverProfile.nombreCompleto)
            batch.update(firestore.collection("users").document(driverId), "activeTripId", rideId)
            batch.update(firestore.collection("users").document(passengerId), "activeTripId", rideId)
        }.await()
        Log.i("MainViewModel", "Viaje $rideId aceptado por $driverId.")
        viewModel._uiState.update { it.copy(isSubmittingRide = false) }
        // Navigation runs only after the batch succeeded and the flag was lowered.
        onSuccessNavigation()
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al aceptar el viaje $rideId", e)
        viewModel._uiState.update { it.copy(isSubmittingRide = false, generalErrorMessage = "No se pudo aceptar el viaje: ${e.message}") }
    }
}

// An expired request has already been cancelled; the passenger is told why.
private suspend fun handleExpiredRideRequest(viewModel: MainViewModel) {
    viewModel._uiState.update { it.copy(generalErrorMessage = "Ningún conductor aceptó tu solicitud a tiempo.") }
}

// A cancelled trip ends the passenger flow.
private suspend fun handleActiveTripFinished(viewModel: MainViewModel) {
    viewModel._uiState.update { it.copy(currentTripDetails = null, currentTripId = null, generalErrorMessage = "El viaje fue cancelado.") }
    viewModel.onPassengerFlowFinished()
}

private suspend fun loadDriverInitialStatus(event: MainMapEvent.LoadDriverInitialStatus, viewModel: MainViewModel) {
    // A null userId does nothing.
    event.userId?.let { viewModel.onEvent(MainMapEvent.LoadInitialUserDataAndDriverStatus(it)) }
}

// After the state reset, a concrete vehicle type opens the private ride request.
private suspend fun openPrivateRideRequest(privateVehicleType: PrivateVehicleType, viewModel: MainViewModel, generalVehicleType: VehicleType) {
    Log.d("MainViewModel", "handleRequestVehicleType: $generalVehicleType -> $privateVehicleType")
    if (privateVehicleType != PrivateVehicleType.NONE) {
        viewModel.onEvent(MainMapEvent.EnterPrivateRideMode(privateVehicleType))
    }
}
