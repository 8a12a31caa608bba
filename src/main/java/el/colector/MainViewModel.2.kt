package el.colector

import android.app.Application
import android.location.Geocoder
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.maps.GeoApiContext
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.data.repository.LocationRepository
import el.colector.data.repository.PublicTransportRepository
import el.colector.data.repository.UserPreferencesRepository
import el.colector.data.repository.UserRepository
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.di.RouteCommunicationBus
import el.colector.model.PrivateRideRequest
import el.colector.model.PrivateVehicleType
import el.colector.model.UserProfile
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.UiDriverStatus
import el.colector.ui.navigation.Screen
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.util.getAuthStateFlow
import javax.inject.Inject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
open class MainViewModel @Inject constructor(
    app: Application,
    private val firebaseAuth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val locationRepository: LocationRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val publicTransportRepository: PublicTransportRepository,
    private val userRepository: UserRepository,
    private val bus: RouteCommunicationBus,
    private val geoApiContext: GeoApiContext
) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "MainViewModel"
    }

    /**
     * A non-null registration is a live Firestore listener. It has to be removed before it is
     * replaced, or both listeners keep firing.
     */
    private var driverTripObserverListener: ListenerRegistration? = null
    private var activeTripListener: ListenerRegistration? = null
    private var rideRequestsListener: ListenerRegistration? = null
    private var rideStatusListener: ListenerRegistration? = null
    /**
     * The Geocoder is built on first use, not when the ViewModel is created.
     */
    private val geocoder: Geocoder by lazy {
        Geocoder(app)
    }
    private var otherPartyLocationListener: ListenerRegistration? = null
    private var userDataListenerRegistration: ListenerRegistration? = null

    /**
     * The state is seeded with the current uid right away, so the first frame already has it
     * before the auth flow emits.
     */
    private val _uiState = MutableStateFlow(
        MainMapUiState(
            authUserId = firebaseAuth.currentUser?.uid,
            userRole = determineUserRoleFromBuildConfig(),
            driverStatus = UiDriverStatus.UNKNOWN,
            isDriverInActiveMode = false,
            availableRoutesForDriverUI = null
        )
    )

    // >>>>> DECLARACIÓN DE VARIABLES DE ESTADO PARA RUTAS <<<<<
    private var _rawPublicTransportRoutesDTOs: List<PublicTransportRouteDTO> = emptyList()

    // >>>>> Estado público de la UI <<<<<
    open val uiState: StateFlow<MainMapUiState> = _uiState.asStateFlow()

    // Detalles de la solicitud que se está viendo en el diálogo
    private val _viewedRideRequestDetails = MutableStateFlow<PrivateRideRequest?>(null)
    val viewedRideRequestDetails: StateFlow<PrivateRideRequest?> = _viewedRideRequestDetails.asStateFlow()

    private val _isLoadingRideDetails = MutableStateFlow(false)
    val isLoadingRideDetails: StateFlow<Boolean> = _isLoadingRideDetails.asStateFlow()

    // Lista de solicitudes disponibles en la UI
    private val _availableRideRequests = MutableStateFlow<List<PrivateRideRequest>>(emptyList())
    val availableRideRequests: StateFlow<List<PrivateRideRequest>> = _availableRideRequests

    // Canal para enviar mensajes de UI (Toasts, mensajes, etc.)
    private val _uiEvent = Channel<UiEvent>()
    val uiEvent = _uiEvent.receiveAsFlow()

    /**
     * Eagerly starts sharing as soon as the ViewModel exists, so the value is ready before any
     * screen collects. It stays null until the state holds a user.
     */
    val userProfile: StateFlow<UserProfile?> = uiState.map { state ->
        state.user?.let { user ->
            mainMapToUserProfile(user)
        }
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)


    /**
     * With no replay and no buffer, emit waits for current collectors. A screen is emitted while
     * nobody is collecting is lost.
     */
    private val _navigateToScreen = MutableSharedFlow<Screen>()
    val navigateToScreen = _navigateToScreen.asSharedFlow()

    // Evento para señalizar a la MainScreen que navegue a la pantalla de formulario de viaje privado
    private val _initiatePrivateRideNavigationEvent = MutableSharedFlow<PrivateVehicleType>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val initiatePrivateRideNavigationEvent: SharedFlow<PrivateVehicleType> = _initiatePrivateRideNavigationEvent.asSharedFlow()
    private val _isPrivateRideNavigationInitiated = MutableStateFlow(false)

    // ID del viaje creado en Firestore.
    private val _createdRideId = MutableStateFlow<String?>(null)
    val createdRideId: StateFlow<String?> = _createdRideId.asStateFlow()

    // ID de la ruta a mostrar en el mapa maestro
    private val _routeIdToDisplayOnMap = MutableStateFlow<String?>(null)
    val routeIdToDisplayOnMap: StateFlow<String?> = _routeIdToDisplayOnMap.asStateFlow()

    // Indica si el mapa en MasterRouteOverviewScreen
    // está en un modo que enfatiza la ruta específica.
    private val _isDisplayingSpecificRouteDetailView = MutableStateFlow(false)
    private val isDisplayingSpecificRouteDetailView: StateFlow<Boolean> =
        _isDisplayingSpecificRouteDetailView.asStateFlow()

    private val _driverStatusFromAuth = MutableStateFlow<UiDriverStatus?>(null)
    private val _routeCodeMasterIsMonitoring = MutableStateFlow<String?>(null)
    internal val _monitoredDriversForMasterMap = MutableStateFlow<List<DriverMapMarkerInfo>>(emptyList())
    val monitoredDriversForMasterMap: StateFlow<List<DriverMapMarkerInfo>> =
        _monitoredDriversForMasterMap.asStateFlow()
    private val _masterMonitoringError = MutableStateFlow<String?>(null)
    val masterMonitoringError: StateFlow<String?> = _masterMonitoringError.asStateFlow()


    init {
        Log.d(TAG, "MainViewModel INIT.")
        viewModelScope.launch { // Este es para los flujos de datos generales
            val authStateFlow = firebaseAuth.getAuthStateFlow()
            // collectLatest cancels handling of the previous user if a new auth value arrives
            // before that block finishes, so sign-in and sign-out steps never interleave.
            authStateFlow.collectLatest { firebaseUser ->
                Log.i(
                    TAG,
                    "MainViewModel: (Collector de AuthState) Nuevo FirebaseUser recibido: UID=${firebaseUser?.uid ?: "NULL"}"
                )

                // Actualizar el UI State con el nuevo UID del usuario autenticado
                // y su rol determinado desde BuildConfig.
                _uiState.update { currentState ->
                    currentState.copy(
                        authUserId = firebaseUser?.uid,
                        userRole = determineUserRoleFromBuildConfig()
                    )
                }

                if (firebaseUser != null) {
                    // Si el usuario ha iniciado sesión:
                    Log.d(
                        TAG,
                        "MainViewModel: Usuario ${firebaseUser.uid} autenticado. Iniciando decisión de listener Firestore..."
                    )
                    startFirestoreUserListener(firebaseUser.uid)

                    listenForPublicTransportRoutes()

                } else {
                    // Si el usuario ha cerrado sesión:
                    Log.w(
                        TAG,
                        "MainViewModel: FirebaseUser es null (no autenticado). Cancelando listeners."
                    )
                    cancelSpecificDataListeners()
                    // On sign-out the master-map monitoring is stopped and its data cleared, so
                    // markers from the previous account are not left on screen.
                    stopMonitoringRouteInMasterScreen(clearDataOnStop = true) // Limpiar monitoreo si no hay user
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = "Usuario no autenticado.",
                            isDriverInActiveMode = false,
                            driverStatus = UiDriverStatus.UNKNOWN,
                            currentRoutePathForMap = emptyList(),
                        )
                    }
                    _driverStatusFromAuth.value = UiDriverStatus.UNKNOWN
                }

            }
        }

        viewModelScope.launch {
            // This collector reads _uiState and writes back into it. Each write emits a new state
            // and runs this block again, so the loop only settles because an unchanged status
            // leaves the state untouched below.
            _uiState.collectLatest { currentUiState ->
                val finalUiStatus = if (currentUiState.isLoading || currentUiState.authUserId == null) {
                    // Si está cargando o no hay usuario, ponemos UNKNOWN deliberadamente.
                    UiDriverStatus.UNKNOWN
                } else {
                    // Combina el estado de Auth con la ruta activa del conductor.
                    mapDriverStatusToUiStatus(
                        authStatus = currentUiState.driverStatus,
                        activeRouteId = currentUiState.activeRouteId,
                        authUserExists = true
                    )
                }
                Log.d(
                    TAG,
                    "MainViewModel: Collector de estado UI Driver. Nuevo estado: $finalUiStatus"
                )
                _uiState.update { currentState ->
                    if (currentState.driverStatus == finalUiStatus) {
                        currentState // Si el estado combinado es el mismo, no actualizamos.
                    } else {
                        // Only these statuses put the driver in active mode. Any new status counts
                        // as inactive unless it is added to this list.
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
            bus.routePolylinePointsLoaded.collectLatest { loadedDto ->
                Log.i(
                    TAG,
                    "[BUS_POLYLINE] MVM Collector: EVENTO RECIBIDO! RouteId: ${loadedDto.routeId}, Puntos: ${loadedDto.points.size}"
                )
                // The state is read once per event. A route chosen after this read is only matched
                // by a later polyline event.
                val currentUiState = _uiState.value

                val masterRouteIdReference = currentUiState.routeIdToDisplayOnMap
                Log.e(
                    "POLYLINE_DEBUG",
                    ">>>>>>>>> POLYLINE COLLECTOR: Ruta recibida del BUS tiene ID=${loadedDto.routeId} <<<<<<<<<<<"
                )
                Log.d(
                    "POLYLINE_DEBUG",
                    ">>>>>>>>>> POLYLINE COLLECTOR: El ID de ruta ESPERADO en _routeIdToDisplayOnMap es=${masterRouteIdReference} <<<<<<<<<<<"
                )
                // The match uses the route id kept in the UI state. While that id is null, a
                // polyline with a non-null id never matches and the drawn path stays as it was.
                val isForLatest = loadedDto.routeId == masterRouteIdReference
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
                        "[BUS_POLYLINE] MATCH (MVM): Polilínea para ruta mostrada ${loadedDto.routeId} recibida."
                    )
                    _uiState.update {
                        it.copy(currentRoutePathForMap = loadedDto.points)
                    }
                } else {
                    // El trazado actual se conserva aunque llegue otra ruta.
                    Log.d(
                        TAG,
                        "[BUS_POLYLINE] MISMATCH (MVM): Polilínea recibida ${loadedDto.routeId} no es para mostrada ${masterRouteIdReference ?: "NULL"}. Borrando mapa."
                    )
                }
            }
        }
    }

    /**
     * This is read live from FirebaseAuth. It can differ from uiState.authUserId until the auth
     * collector has processed the change.
     */
    val currentUserId: String?
        get() = firebaseAuth.currentUser?.uid

}
