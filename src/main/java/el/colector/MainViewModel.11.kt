package el.colector

import android.app.Application
import android.location.Geocoder
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import el.colector.model.PrivateRideRequest
import el.colector.model.PrivateVehicleType
import el.colector.model.UserRole
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.PlaceDetail
import el.colector.ui.main.toPlaceDetail
import el.colector.ui.navigation.Screen
import el.colector.util.Event
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every state holder is lateinit, so each must be assigned before onEvent is first called.
 * Otherwise, Kotlin throws UninitializedPropertyAccessException.
 */
open class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * activeTripListener is released by a null SetActivePrivateTrip. driverTripObserverListener is
     * released by ResetDriverFlowState.
     */
    private var activeTripListener: ListenerRegistration? = null
    private var driverTripObserverListener: ListenerRegistration? = null
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore
    private lateinit var _uiState: MutableStateFlow<MainMapUiState>
    private lateinit var _viewedRideRequestDetails: MutableStateFlow<PrivateRideRequest?>
    private lateinit var _isLoadingRideDetails: MutableStateFlow<Boolean>
    private lateinit var _uiEvent: Channel<UiEvent>
    private lateinit var _navigateToScreen: MutableSharedFlow<Screen>
    private lateinit var _isPrivateRideNavigationInitiated: MutableStateFlow<Boolean>
    private lateinit var _isDisplayingSpecificRouteDetailView: MutableStateFlow<Boolean>

    /**
     * This is the single entry point for map events. Branches without a coroutine change state
     * before returning; launched branches finish later, in no guaranteed order relative to other
     * events.
     */
    open fun onEvent(event: MainMapEvent) {
        Log.d("MainViewModel", "Evento '$event' recibido por MainViewModel.")
        when (event) {
            is MainMapEvent.ClearCompletedTripForRating -> {
                Log.d("MainViewModel", "Manejando evento: ClearCompletedTripForRating. Ocultando sheet de calificación.")
                // Only justCompletedTrip is cleared here; showRatingBottomSheet is reset by
                // ResetPassengerFlowState.
                _uiState.update {
                    it.copy(
                        justCompletedTrip = null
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
                // The mode flag is set before the handler runs. Any open route detail view is then
                // closed, and a fresh fetch is triggered through onEvent, which launches its own
                // coroutine.
                handleEnterPublicTransportMode() 

                if (_isDisplayingSpecificRouteDetailView.value) {
                    handleExitSpecificPublicTransportRouteDetailView()
                }
                
                Log.i("MainViewModel", "EnterPublicTransportMode: Disparando evento FetchAllPublicTransportRoutes para asegurar datos frescos del servidor.")
                // This recursive onEvent call returns immediately; the fetch finishes later in
                // viewModelScope.
                onEvent(MainMapEvent.FetchAllPublicTransportRoutes)
                Log.d("MainViewModel", "EnterPublicTransportMode: Navegación a pantalla separada NO es necesaria. El BottomSheet se mostrará en MainScreen.")
            }
            is MainMapEvent.PublicTransportSearchQueryChanged -> {
                Log.d("MainViewModel", "Manejando evento: PublicTransportSearchQueryChanged con query: ${event.query}")
                handlePublicTransportSearchQueryChanged(event.query)
            }
            is MainMapEvent.SelectPublicTransportRoute -> {
                Log.d("MainViewModel", "Manejando evento: SelectPublicTransportRoute con routeId: ${event.routeId}")
                // Suspending handlers run in viewModelScope. They are cancelled when the ViewModel
                // is cleared, and onEvent returns before they finish.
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
                viewModelScope.launch {
                    // Precedence: ride request mode wins, even in the route detail view. Next
                    // comes general public transport mode, and then the plain map, which also
                    // needs the detail view closed. A long press in the detail view outside ride
                    // mode is ignored.
                    if (_uiState.value.isRequestingRideMode) {
                        // En modo solicitud de viaje el clic largo selecciona el destino.
                         performReverseGeocodingInternal(event.latLng)
                    } else if (_uiState.value.isPublicTransportModeActive && !_isDisplayingSpecificRouteDetailView.value) { 
                        Log.d("MainViewModel", "MapLongClicked en modo transporte público (general). Punto: ${event.latLng}")
                        _uiState.update { 
                            it.copy(
                                userSelectedDestinationPin = event.latLng,
                                longClickedCoordinates = event.latLng,
                                selectedPlaceDetail = null
                            )
                        }
                    } else if (!_isDisplayingSpecificRouteDetailView.value) {
                         _uiState.update {
                            it.copy(
                                userSelectedDestinationPin = event.latLng,
                                selectedPlaceDetail = null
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
                // DestinationQueryChanged, this call does not pass isFromDestinationSearch.
                if (_uiState.value.isRequestingRideMode) {
                    // Si estamos en modo solicitud de viaje, actualizar destinationSearchQuery
                    Log.w("MainViewModel", "SearchQueryChanged recibido en modo RequestRide. Usando para destinationSearchQuery.")
                    _uiState.update { 
                        it.copy(
                            destinationSearchQuery = event.query,
                            isLoadingDestinationSuggestions = true
                        )
                    }
                    viewModelScope.launch {
                        performSearchInternal(event.query)
                    }
                } else if (!_uiState.value.isPublicTransportModeActive && _uiState.value.isSearchFieldFocused && !_isDisplayingSpecificRouteDetailView.value) { 
                    // Búsqueda general de lugares: solo fuera del transporte público y de la vista detallada de ruta.
                    _uiState.update {
                        // General place search applies only when the search field has focus and
                        // neither public transport mode nor the route detail view is active.
                        it.copy(
                            searchQuery = event.query,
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
                // Only PUBLIC_DRIVER navigates to the route search screen. Other roles get a log
                // entry and no state change.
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
                            boundsToZoomOnRouteSelection = null
                        )
                    }
                    performSearchInternal(event.query)
                }
            }
            is MainMapEvent.HomeIconClicked -> {
                Log.d("MainViewModel", "Evento: HomeIconClicked")
                viewModelScope.launch {
                    // The handlers run first and the full reset comes after them. Whatever fields
                    // those handlers set, this update overwrites the listed ones with the initial
                    // map state. isLoadingUserLocation is true only while no location is known.
                    handleExitRideRequestModeInternal()
                    handleExitPublicTransportMode()
                    if (_isDisplayingSpecificRouteDetailView.value) {
                        handleExitSpecificPublicTransportRouteDetailView()
                    }
                    // Volver al estado inicial del mapa limpiando búsquedas, rutas y viaje en curso.
                    _uiState.update { currentState ->
                        currentState.copy(
                            isLoadingUserLocation = _uiState.value.userLocation == null,
                            locationErrorMessage = null,
                            searchQuery = "",
                            searchSuggestions = emptyList(),
                            showSuggestions = false,
                            userSelectedDestinationPin = null,
                            longClickedCoordinates = null,
                            errorMessage = null,
                            destinationSearchQuery = "",
                            destinationSuggestions = emptyList(),
                            isLoadingDestinationSuggestions = false,
                            selectedPlaceDetail = null,
                            estimatedFare = null,
                            isLoadingFareForRequest = false,
                            showRideConfirmationSheet = false,
                            isSearchingForDriver = false,
                            isSubmittingRideRequest = false,
                            confirmedRideId = null,
                            driverInfoAfterAssignment = null,
                            publicTransportSearchQuery = "",
                            publicTransportSuggestions = emptyList(),
                            selectedRouteInfo = null,
                            currentRoutePolyline = emptyList(),
                            displayedMePolylines = emptyList(),
                            isLoadingRouteDetails = false,
                            boundsToZoomOnRouteSelection = null,
                            requestingModeOriginPlace = null,
                            requestingModeDestinationPlace = null,
                            foundPublicRoutes = emptyList(),
                            isFindingPublicRoutes = false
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
                viewModelScope.launch {
                    // While a specific route detail view is open, taps do nothing, even in ride
                    // request mode. MapLongClicked, by contrast, checks ride request mode before
                    // the detail view.
                    if (_isDisplayingSpecificRouteDetailView.value) {
                        Log.d("MainViewModel", "MapClicked ignorado: en modo de vista detallada de ruta de TP.")
                        // No hacer nada si estamos mostrando detalles de una ruta específica del BottomSheet.
                        return@launch
                    }

                    if (_uiState.value.isRequestingRideMode) {
                        Log.d("MainViewModel", "MapClicked en modo RequestRide: Realizando geocoding inverso para DESTINO en ${event.latLng}")
                        
                        // The loading flag is set before the lookup and cleared by the final
                        // update at the end of this branch. Every handled outcome falls through to
                        // that update: a result, no result, IOException, or no Geocoder.
                        _uiState.update { it.copy(isLoadingDestinationDetails = true) }
                        var destinationPlaceDetails: PlaceDetail? = null
                        if (Geocoder.isPresent()) {
                            try {
                                val addresses = withContext(Dispatchers.IO) {
                                    // maxResults is 1, so only addresses[0] is ever used.
                                    Geocoder(getApplication<Application>(), Locale.getDefault())
                                        .getFromLocation(event.latLng.latitude, event.latLng.longitude, 1)
                                }
                                if (!addresses.isNullOrEmpty()) {
                                    val address = addresses[0]
                                    destinationPlaceDetails = address.toPlaceDetail()
                                    Log.i("MainViewModel", "Geocoding inverso para destino (MapClicked) exitoso: ${destinationPlaceDetails?.name}")
                                } else {
                                    Log.w("MainViewModel", "Geocoding inverso para destino (MapClicked) no encontró direcciones.")
                                    // With no address found, a synthetic place is built from the
                                    // tapped point. The LatLng text form serves as placeId, so the
                                    // same point always yields the same id, and the destination
                                    // can still be confirmed.
                                    destinationPlaceDetails = PlaceDetail(
                                        placeId = event.latLng.toString(),
                                        apiResponseName = "Punto en Mapa",
                                        description = "Sin dirección detallada",
                                        coordinates = event.latLng
                                    )
                                }
                            } catch (e: IOException) {
                                Log.e("MainViewModel", "Error de Geocoding inverso para destino (MapClicked)", e)
                                // On IOException an error message is shown, but a fallback place
                                // is still set, so the selection is not lost.
                                _uiState.update { it.copy(errorMessage = "No se pudo obtener detalle del destino.") }
                                destinationPlaceDetails = PlaceDetail(
                                    placeId = event.latLng.toString(),
                                    apiResponseName = "Punto en Mapa",
                                    description = "Error obteniendo dirección",
                                    coordinates = event.latLng
                                )
                            }
                        } else {
                            Log.w("MainViewModel", "Geocoder no presente para selección de destino en mapa (MapClicked).")
                            _uiState.update { it.copy(errorMessage = "Servicio de geocodificación no disponible.") }
                             destinationPlaceDetails = PlaceDetail(
                                 placeId = event.latLng.toString(),
                                 apiResponseName = "Punto en Mapa",
                                 description = "Servicio no disponible",
                                 coordinates = event.latLng
                             )
                        }

                        // The pin is cleared because the selection now lives in
                        // selectedPlaceDetail. The query takes the place name, or keeps the
                        // previous text when the name is null. Suggestions are emptied because the
                        // choice came from the map, not the list.
                        _uiState.update { 
                            it.copy(
                                userSelectedDestinationPin = null,
                                destinationSearchQuery = destinationPlaceDetails?.name ?: it.destinationSearchQuery,
                                destinationSuggestions = emptyList(), // Limpiar sugerencias porque seleccionamos del mapa
                                isLoadingDestinationDetails = false,
                                selectedPlaceDetail = destinationPlaceDetails
                            )
                        }
                    } else if (_uiState.value.isPublicTransportModeActive) {
                        // A plain tap records longClickedCoordinates too, so the same follow-up UI
                        // works for taps and long presses. Outside ride mode, the public transport
                        // branch and the general branch write the same fields.
                        _uiState.update {
                            it.copy(
                                userSelectedDestinationPin = null,
                                longClickedCoordinates = event.latLng, // Guardar para mostrar el diálogo/botón
                                selectedPlaceDetail = null
                            )
                        }
                        Log.d("MainViewModel", "MapClicked en modo transporte público (general). Punto guardado: ${event.latLng}.")
                    } else {
                        _uiState.update {
                            it.copy(
                                userSelectedDestinationPin = null,
                                longClickedCoordinates = event.latLng,
                                selectedPlaceDetail = null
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
                // The zoom bounds go back to null after the zoom. RecentSearchClicked,
                // EnterPrivateRideMode, HomeIconClicked and ClearSelectedPublicTransportRoute also
                // null them.
                _uiState.update {
                    it.copy(
                        boundsToZoomOnRouteSelection = null 
                    )
                }
            }
            is MainMapEvent.FetchInitialLocation -> {
                Log.d("MainViewModel", "Evento: FetchInitialLocation")
                // isForced = true is passed only for the initial fetch; FetchDeviceLocation uses
                // the default.
                fetchDeviceLocationInternal(isForced = true) 
            }
            is MainMapEvent.PermissionsResult -> {
                // The handler runs before the flag is stored. Permission counts as granted if
                // either fine or coarse location was allowed.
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
                viewModelScope.launch {
                    handleLoadDriverInitialStatus(event)
                }
            }
            is MainMapEvent.LoadInitialUserDataAndDriverStatus -> {
                Log.d("MainViewModel", "Manejando evento: LoadInitialUserDataAndDriverStatus")
                // User data and driver status are loaded on Dispatchers.IO, off the main thread.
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
                Log.i("MainViewModel_Reset", "¡¡¡EJECUTANDO RESET DEFINITIVO DEL CONDUCTOR!!!")

                // 1. Detener la escucha del viaje del conductor
                driverTripObserverListener?.remove()
                driverTripObserverListener = null

                // 2. Limpiar todas las variables de estado relacionadas con la solicitud anterior
                _uiState.update { currentState ->
                    currentState.copy(
                        isRequestingRideMode = false,
                        estimatedFare = null,
                        isLoadingFareForRequest = false,
                        showRideConfirmationSheet = false,
                        isSearchingForDriver = false,
                        activePrivateRide = null,
                        isSubmittingRideRequest = false,
                        driverInfoAfterAssignment = null,
                        pendingRideRequests = emptyList(),
                        newRideRequest = null
                    )
                }
                // The viewed request details and their loading flag are separate flows, so they
                // are reset here as well as the UiState.
                _viewedRideRequestDetails.value = null
                _isLoadingRideDetails.value = false

                Log.i("MainViewModel_Reset", "Estado del viaje anterior COMPLETAMENTE ELIMINADO.")

                // 3. Volver a escuchar solicitudes si el conductor sigue "En Línea"
                if (_uiState.value.isDriverOnline) {
                    Log.i("MainViewModel_Reset", "Conductor está Online. REACTIVANDO RADAR de solicitudes.")
                    startListeningForRideRequests()
                } else {
                    Log.w("MainViewModel_Reset", "Conductor NO está Online después del reset. No se reinicia la escucha.")
                }
            }
            is MainMapEvent.ResetPassengerFlowState -> {
                Log.i("MainViewModel_Reset", "Reseteando flujo del PASAJERO.")
                _uiState.update { currentState ->
                    currentState.copy(
                        // Limpiar datos de conductor y viaje
                        activePrivateRide = null,
                        isSubmittingRideRequest = false,
                        driverInfoAfterAssignment = null,
                        pendingRideRequests = emptyList(),
                        justCompletedTrip = null,
                        showRatingBottomSheet = false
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
                // This latch blocks a second EnterPrivateRideMode, including those redirected from
                // RequestMotoRide and RequestCarRide, until ResetPassengerFlowState sets it back
                // to false. It is set true only inside the coroutine below, right before the
                // navigation is emitted.
                if (_isPrivateRideNavigationInitiated.value) {
                    Log.w("MainViewModel", "EnterPrivateRideMode: Navegación ya iniciada. Ignorando evento duplicado para ${event.vehicleType}.")
                    // This return leaves onEvent itself, not just this branch; nothing follows the
                    // when, so no other work is skipped.
                    return
                }
                                
                Log.i("MainViewModel", ">>> Evento EnterPrivateRideMode recibido (procesando). Vehículo: ${event.vehicleType}")
                
                // The snapshot is taken before the update so the origin address can be chosen from
                // the previous state. With a known location, the existing address is kept, or "Mi
                // Ubicación Actual" stands in for null. With no location, the address becomes
                // null.
                val currentUiState = _uiState.value

                _uiState.update {
                    it.copy(
                        selectedVehicleTypeForRide = Event(event.vehicleType),
                        isRequestingRideMode = true,
                        isPublicTransportModeActive = false,
                        searchQuery = "",
                        searchSuggestions = emptyList(),
                        userSelectedDestinationPin = null,
                        longClickedCoordinates = null,
                        userOriginAddress = if (currentUiState.userLocation != null) {
                            currentUiState.userOriginAddress ?: "Mi Ubicación Actual"
                        } else {
                            null
                        },
                        requestedVehicleType = event.vehicleType,
                        destinationSearchQuery = "",
                        destinationSuggestions = emptyList(),
                        isLoadingDestinationSuggestions = false,
                        selectedPlaceDetail = null,
                        estimatedFare = null,
                        isLoadingFareForRequest = false,
                        showRideConfirmationSheet = false,
                        isSearchingForDriver = false,
                        publicTransportSearchQuery = "",
                        publicTransportSuggestions = emptyList(),
                        selectedRouteInfo = null,
                        currentRoutePolyline = emptyList(),
                        displayedMePolylines = emptyList(),
                        boundsToZoomOnRouteSelection = null
                    )
                }
                // The detail view is closed after the mode flags are set, so it does not remain
                // open over the ride request mode.
                if (_isDisplayingSpecificRouteDetailView.value) {
                    handleExitSpecificPublicTransportRouteDetailView()
                }

                // Obtener la ubicación y la dirección de origen del usuario si faltan
                val updatedUiState = _uiState.value
                Log.d("MainViewModel", "EnterPrivateRideMode_DEBUG -> UserLocation: ${updatedUiState.userLocation}, UserOriginAddress: '${updatedUiState.userOriginAddress}', isOriginAddressNullOrBlank: ${updatedUiState.userOriginAddress.isNullOrBlank()}")

                // Location is requested only when none is known and none is already loading, so
                // repeated entries do not stack duplicate location requests.
                if (updatedUiState.userLocation == null && !updatedUiState.isLoadingUserLocation) {
                    Log.d("MainViewModel", "EnterPrivateRideMode: userLocation es null y no cargando. Llamando a fetchDeviceLocationInternal.")
                    fetchDeviceLocationInternal()
                } else if (updatedUiState.userLocation != null && updatedUiState.userOriginAddress.isNullOrBlank()) {
                     Log.d("MainViewModel", "EnterPrivateRideMode: userLocation existe pero no userOriginAddress. Intentando geocoding para origen.")
                     viewModelScope.launch {
                        // The placeholder label is kept if there is no Geocoder, if the lookup
                        // returns null or an empty list, or if it throws IOException.
                        var addressName = "Mi Ubicación Actual"
                        if (Geocoder.isPresent()) {
                            try {
                                val addresses = withContext(Dispatchers.IO) {
                                    // The lookup runs on Dispatchers.IO because
                                    // Geocoder.getFromLocation blocks on I/O. The let yields null
                                    // when there is no location, and the isNullOrEmpty check below
                                    // covers that.
                                    updatedUiState.userLocation?.let { location ->
                                        Geocoder(getApplication<Application>(), Locale.getDefault())
                                            .getFromLocation(location.latitude, location.longitude, 1)
                                    }
                                }
                                if (!addresses.isNullOrEmpty()) {
                                    // getAddressLine(0) can return null, so the placeholder is
                                    // used again in that case.
                                    addressName = addresses[0].getAddressLine(0) ?: "Mi Ubicación Actual"
                                }
                            } catch (e: IOException) { Log.e("MainViewModel", "Error de geocoding en EnterPrivateRideMode para origen", e) }
                         }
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
                
                // emit suspends, so navigation happens in a coroutine. The latch is set before
                // emitting, so a repeat event that arrives after this point is rejected.
                viewModelScope.launch {
                    _isPrivateRideNavigationInitiated.value = true
                    _navigateToScreen.emit(Screen.PrivateRide(event.vehicleType))
                }
            }
            is MainMapEvent.DestinationQueryChanged -> {
                Log.d("MainViewModel", "Evento: DestinationQueryChanged con query: ${event.query}")
                 if (_uiState.value.isRequestingRideMode) {
                     _uiState.update { it.copy(destinationSearchQuery = event.query) }
                     viewModelScope.launch {
                        // Destination queries in ride request mode pass isFromDestinationSearch =
                        // true. Outside that mode, the text is dropped and not stored.
                        performSearchInternal(event.query, isFromDestinationSearch = true)
                     }
                 } else { Log.d("MainViewModel", "DestinationQueryChanged recibido pero no en modo solicitud de viaje.") }
            }
            is MainMapEvent.DestinationSelectedFromMap -> {
                Log.d("MainViewModel", "Evento: DestinationSelectedFromMap con LatLng: ${event.latLng}")
                // A map-selected destination is resolved only in ride request mode; otherwise the
                // point is ignored.
                if (_uiState.value.isRequestingRideMode) {
                    viewModelScope.launch {
                        performReverseGeocodingInternal(event.latLng)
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
                _uiState.update { it.copy(errorMessage = null, isSearchingForDriver = true, isSubmittingRideRequest = true) }

                val currentUser = firebaseAuth.currentUser
                if (currentUser == null) {
                    _uiState.update { it.copy(errorMessage = "Error: Usuario no autenticado.", isSearchingForDriver = false, isSubmittingRideRequest = false) }
                    return
                }

                // El resto del proceso se mueve a una corutina para no bloquear el hilo principal.
                viewModelScope.launch(Dispatchers.IO) {
                    Log.d("MainViewModel", "SubmitRideRequest: creando viaje para el usuario autenticado (${event::class.simpleName}).")
                }
            }
            MainMapEvent.ExitRideRequestMode -> {
                Log.d("MainViewModel", "Evento: ExitRideRequestMode")
                handleExitRideRequestModeInternal()
            }
             is MainMapEvent.ClearSelectedPublicTransportRoute -> {
                Log.d("MainViewModel", "Manejando evento: ClearSelectedPublicTransportRoute")
                _uiState.update {
                    it.copy(
                        selectedRouteInfo = null,
                        currentRoutePolyline = emptyList(),
                        displayedMePolylines = emptyList(),
                        boundsToZoomOnRouteSelection = null
                    )
                }
            }
            is MainMapEvent.ExitPublicTransportMode -> {
                // Public transport mode is exited first, and then any open route detail view, the
                // same order EnterPublicTransportMode uses.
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
                        requestingModeOriginPlace = event.place
                    )
                }
            }
            is MainMapEvent.PublicTransportDestinationSelected -> {
                Log.d("MainViewModel", "Manejando evento: PublicTransportDestinationSelected - Destino: ${event.place.name}")
                 _uiState.update {
                    it.copy(
                        requestingModeDestinationPlace = event.place
                    )
                }
            }
            is MainMapEvent.FindPublicTransportRoutes -> {
                Log.d("MainViewModel", "Manejando evento: FindPublicTransportRoutes")
                viewModelScope.launch { }
            }
            is MainMapEvent.RequestMotoRide -> {
                // These events reuse EnterPrivateRideMode, so they go through the same navigation
                // latch.
                Log.i("MainViewModel", ">>> Evento RequestMotoRide (obsoleto): Redirigiendo a EnterPrivateRideMode.")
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
                    _navigateToScreen.emit(Screen.RideDetail(event.rideId))
                }
            }
            is MainMapEvent.DismissErrorMessage -> { Log.d("MainViewModel", "Manejando evento: DismissErrorMessage"); _uiState.update { it.copy(errorMessage = null) } }
            is MainMapEvent.DismissLocationErrorMessage -> { Log.d("MainViewModel", "Manejando evento: DismissLocationErrorMessage"); _uiState.update { it.copy(locationErrorMessage = null) } }
            is MainMapEvent.TestEventPleaseWork -> { Log.d("MainViewModel", "Manejando evento: TestEventPleaseWork - ¡El evento de prueba funcionó en el ViewModel!"); _uiState.update { it.copy(errorMessage = "TestEventPleaseWork procesado!") } }
            is MainMapEvent.SetActivePrivateTrip -> {
                val tripToAccept = event.trip

                // A null trip means there is no active ride. The listener is removed before the
                // state is cleared, so no late snapshot can bring the ride back.
                if (tripToAccept == null) {
                    // Si el viaje es nulo (ej. se canceló), limpiamos todo
                    activeTripListener?.remove()
                    activeTripListener = null
                    _uiState.update { it.copy(activePrivateRide = null) }
                    Log.d("MainViewModel", "SetActivePrivateTrip con viaje nulo. Limpiando detalles y listener.")
                    return
                }

                // A driver uid is required because it is written into the request. Null or blank
                // stops the flow with a visible error, before Firestore is touched.
                val driverId = firebaseAuth.currentUser?.uid
                if (driverId.isNullOrBlank()) {
                    Log.e("MainViewModel", "SetActivePrivateTrip: No se puede aceptar, el UID del conductor es nulo.")
                    _uiState.update { it.copy(errorMessage = "Error: No se pudo identificar al conductor.") }
                    return
                }

                Log.d("MainViewModel", "Conductor $driverId está aceptando el viaje con ID: ${tripToAccept.id}")
                // Only status and driverId are written. A Firestore update, unlike set, fails when
                // the document does not exist, and that failure reaches the failure listener
                // below.
                val updates = mapOf("status" to "ACCEPTED", "driverId" to driverId)

                // The trip id must be non-null; the !! operator throws before any write is
                // attempted if it is null.
                firestore.collection("private_ride_requests").document(tripToAccept.id!!)
                    .update(updates)
                    .addOnSuccessListener {
                        // activeDriverTrip is assigned only after the server accepts the write,
                        // and it is reset to null on failure. The local trip therefore never runs
                        // ahead of the stored status.
                        activeDriverTrip = tripToAccept

                        // Mostrar los controles del viaje aceptado y ocultar la solicitud.
                        _uiState.update {
                            it.copy(
                                showDriverTripControlsSheet = true,
                                showRideRequestSheet = false,
                                newRideRequest = null,
                                rideCurrentStatus = "ACCEPTED",
                                isContactingDriver = false
                            )
                        }

                        // After acceptance, trip changes are observed and a route is drawn from
                        // the driver's position to the passenger's pickup point, built from the
                        // trip's start coordinates.
                        observeTripChangesForDriver(tripToAccept.id!!)
                        getDirections(
                            origin = driverLocation,
                            destination = LatLng(tripToAccept.startLatitude, tripToAccept.startLongitude)
                        )
                    }
                    .addOnFailureListener { exception ->
                        _uiState.update {
                            it.copy(
                                isContactingDriver = false,
                                errorMessage = "Error al aceptar el viaje: ${exception.message}"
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

                Log.i("MainViewModel", ">>> [MODO URGENTE] CancelRideRequest recibido. LIMPIANDO ESTADO y navegando hacia atrás.")

                // 1. Detener la escucha del estado del viaje.
                stopListeningToRideStatus()

                // 2. Resetear el estado de la UI del modo solicitud de viaje.
                handleExitRideRequestModeInternal() 

                // 3. Volver a la pantalla anterior.
                viewModelScope.launch {
                    // Channel.send suspends, hence the coroutine. A channel hands each UiEvent to
                    // a single receiver, so the navigation is not replayed the way a state value
                    // would be.
                    _uiEvent.send(UiEvent.NavigateUp)
                }
            }
            is MainMapEvent.SelectPassengerDestination -> {
                handleSelectPassengerDestination(event.point)
            }

            is MainMapEvent.DisplayPrivateRidePolyline -> {
                Log.d("MainViewModel", "Evento DisplayPrivateRidePolyline recibido con ${event.points.size} puntos.")
                // Solo se actualiza si estamos en modo de solicitud de viaje.
                if (_uiState.value.isRequestingRideMode) {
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
                // The stored destination query is used, not event data; a blank query triggers no
                // search.
                if (_uiState.value.destinationSearchQuery.isBlank()) {
                    Log.d("MainViewModel", "ConfirmDestinationFromSearch ignorado: la búsqueda está vacía.")
                    return
                }
                viewModelScope.launch {
                    Log.i("MainViewModel", "ConfirmDestinationFromSearch: Iniciando búsqueda para '${_uiState.value.destinationSearchQuery}'")
                    performSearchInternal(_uiState.value.destinationSearchQuery, isFromDestinationSearch = true)
                }
            }
            is MainMapEvent.LoadingFareForRideRequest -> {
                Log.d("MainViewModel", "Evento LoadingFareForRideRequest. IsLoading: ${event.isLoading}")
                // The fare loading flag changes only in ride request mode, so a late signal after
                // leaving the mode does not set it again.
                if (_uiState.value.isRequestingRideMode) {
                    _uiState.update { it.copy(isLoadingFareForRequest = event.isLoading) }
                } else {
                     Log.w("MainViewModel", "LoadingFareForRideRequest recibido pero no en modo solicitud de viaje.")
                }
            }
            else -> Log.w("MainViewModel", "Evento no manejado en el 'when' principal: ${event::class.simpleName}")
        }
    }
}
