/*
 * Holds every value the main map screen shows in one immutable value, grouped by user, driver,
 * search, private ride, public transport, rating and error concerns. Every constructor parameter
 * has a default, so the no-argument constructor gives a starting state: nullable fields null,
 * lists and strings empty, roles and driver status UNKNOWN, and every flag false except
 * isLoadingUserLocation, which starts true. As a data class it changes by copy(), which builds a
 * new instance and carries over the fields not named in the call. Two states compare equal field
 * by field. A single derived flag is computed from five stored flags on each read instead of being
 * kept as its own field.
 */
package el.colector.ui.main

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.firestore.GeoPoint
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.model.PrivateRideRequest
import el.colector.model.PrivateVehicleType
import el.colector.model.RouteInfo
import el.colector.model.TransitStopInfo
import el.colector.model.Trip
import el.colector.model.TripStatus
import el.colector.model.UserProfile
import el.colector.model.UserRole
import el.colector.util.Event

data class MainMapUiState(
    // Información del Usuario
    val providedUserId: String? = null,
    val currentUser: UserProfile? = null,
    val userEmail: String? = null,
    val userRole: UserRole = UserRole.UNKNOWN,
    val currentLocation: GeoPoint? = null,
    val areLocationPermissionsGranted: Boolean = false,

    // Estados del Rol DRIVER
    val driverStatus: UiDriverStatus = UiDriverStatus.UNKNOWN,
    val isDriverOnline: Boolean = false,
    val driverType: String? = null,
    val publicDriverSubRole: String? = null,
    val masterIsApprovedByAdmin: Boolean = false,
    val isDriverModeActive: Boolean = false,
    val administeredRouteIdForMaster: String? = null,
    val isLoadingAdministeredRouteId: Boolean = false,
    val activeTripId: String? = null,

    // Estados Generales de la UI
    val userLocation: LatLng? = null,
    val isLoadingUserLocation: Boolean = true,
    val isFetchingInitialUserLocation: Boolean = false,
    val userLocationError: String? = null,
    val lastUserLocationUpdateTime: Long = 0L,
    val isFetchingDeviceLocation: Boolean = false,
    val encodedPolylineString: String? = null,

    val initiatePrivateRideNavigationEvent: Event<PrivateVehicleType>? = null,

    val isRequestingRideMode: Boolean = false,
    val isEnteringPrivateRideMode: Boolean = false,
    val isPublicTransportModeActive: Boolean = false,

    // Estados para la Barra de Búsqueda y Resultados
    val currentSearchQuery: String = "",
    val searchResults: List<PlaceDetail> = emptyList(),
    val isLoadingSearchResults: Boolean = false,
    val recentSearches: List<String> = emptyList(),
    val isSearchFieldFocused: Boolean = false,

    // Estados para Marcadores y Selección en el Mapa
    val longPressedMapLocation: LatLng? = null,
    val selectedMapPoint: LatLng? = null,
    val userOriginAddress: String? = null,

    // Navegación y Mensajes Genéricos
    val navigateTo: String? = null,
    val isRideConsoleMinimized: Boolean = false,
    val generalErrorMessage: String? = null,
    val snackbarMessage: String? = null,
    val infoMessage: String? = null,

    // Estados de Marcadores del Conductor (Drivers en el Mapa)
    val currentOperatingRouteId: String? = null,
    val associatedRouteId: String? = null,
    val driverStatusMap: Map<String, UiDriverStatus> = emptyMap(),
    val currentRouteForDriverPolyline: PolylineOptions? = null,

    // Estados para la Solicitud de Viaje Comercial (Pasajero)
    val selectedVehicleTypeForRide: PrivateVehicleType? = null,
    val destinationSearchQuery: String = "",
    val destinationSearchResults: List<PlaceDetail> = emptyList(),
    val isLoadingDestinationResults: Boolean = false,
    val isLoadingSelectedDestinationDetails: Boolean = false,
    val selectedDestination: PlaceDetail? = null,
    val estimatedFare: Double? = null,
    val isLoadingFare: Boolean = false,
    val isLoading: Boolean = false,

    // Confirmación y envío de solicitud de viaje
    val isConfirmingRideDetails: Boolean = false,
    val isSubmittingRide: Boolean = false,

    // Estados para el Seguimiento del Viaje en Tiempo Real (Private Ride)
    val rideRequestType: String? = null,
    val currentTripDetails: Trip? = null,
    val isSearchingForDriver: Boolean = false,
    val tripStatus: TripStatus? = null,
    val currentTripId: String? = null,
    val privateRidePolyline: List<LatLng>? = null,
    val otherPartyLocation: LatLng? = null,
    val finalDestinationMarker: LatLng? = null,

    // Estados para Transporte Público
    val selectedPublicTransportRouteId: String? = null,
    val publicTransportSearchQuery: String = "",
    val displayedPublicTransportRoutesForSheet: List<RouteInfo> = emptyList(),
    val isLoadingPublicTransportRoutesList: Boolean = false,
    val selectedPublicTransportRouteDetails: PublicTransportRouteDTO? = null,
    val currentRoutePolyline: List<LatLng> = emptyList(),
    val selectedPublicTransportRouteStops: List<TransitStopInfo> = emptyList(),
    val isLoadingPublicTransportRouteDetails: Boolean = false,
    val selectedRouteBounds: LatLngBounds? = null,
    val publicTransportOrigin: PlaceDetail? = null,
    val publicTransportDestination: PlaceDetail? = null,
    val publicTransportRouteSearchResults: List<PublicTransportRouteDTO> = emptyList(),
    val isLoadingPublicTransportODSearchResults: Boolean = false,

    // Estados para Calificación de Pasajeros y Viajes por Calificar
    val completedTripForRating: Trip? = null,
    val tripForRating: Trip? = null,
    val showPassengerRatingSheet: Boolean = false,

    // Permisos de Ubicación
    val fineLocationPermissionGranted: Boolean = false,
    val coarseLocationPermissionGranted: Boolean = false,

    // Campos Obsoletos/Redundantes (considerar eliminar o consolidar)
    @Deprecated("Considera si este es necesario con isPublicTransportModeActive y flujos específicos")
    val isRequestingPublicTransportMode: Boolean = false,

    @Deprecated("Usar publicTransportOrigin para la búsqueda de rutas O-D")
    val selectedOriginPublicTransport: PlaceDetail? = null,

    @Deprecated("Usar publicTransportDestination para la búsqueda de rutas O-D")
    val selectedDestinationPublicTransport: PlaceDetail? = null,

    @Deprecated("Unificar con isLoadingPublicTransportRoutesList o isLoadingPublicTransportODSearchResults según el contexto")
    val isLoadingPublicTransportRoutes: Boolean = false,
    val passengerDestinationPoint: LatLng? = null, // Punto de destino del pasajero
    val passengerDestinationAddress: String? = null, // Dirección del destino
    val isGeocodingDestination: Boolean = false, // Indicador mientras se geocodifica el destino
    val viewedRideRequestDetails: PrivateRideRequest? = null,
    val isLoadingRideRequestDetails: Boolean = false,

    // Perfil y estado del conductor
    val currentUserName: String? = null,
    val canUserCreateAdsForBusiness: Boolean = false,
    val canCreateRides: Boolean = false,
    val isDriverInActiveMode: Boolean = false,
    val availableRoutesForDriverUI: List<RouteInfo>? = null,
    val isLoadingUserStatus: Boolean = false,
    val isCurrentUserLocationCenteredOnMap: Boolean = false,
    val orchestratedActionError: String? = null,
    val driverLocationError: String? = null,
    val isValidatingMembershipCode: Boolean = false,
    val loggedInDriver: UserProfile? = null,
    val driverPhoneNumber: String? = null,
    val driverErrorMessage: String? = null,
    val phoneNumberError: String? = null,
    val friendlyErrorMessage: String? = null,
    val vehicleErrorMessage: String? = null,
    val transportStatusMessage: String? = null,
    val routingErrorMessage: String? = null,
    val pathfindingError: String? = null,
    val privateRideRequestError: String? = null,
    val publicTransportLoadError: String? = null,

    // Búsqueda y selección en el mapa
    val showSuggestions: Boolean = false,
    val isSearchActive: Boolean = false,
    val destinationLatLng: LatLng? = null,
    val pickupLatLng: LatLng? = null,
    val pickupAddress: String = "",
    val isLoadingPickupDetails: Boolean = false,

    // Viaje privado
    val destinationReferencePlate: String = "",
    val showVehicleSelectionSheetForDestination: Boolean = false,
    val isCalculatingAllOffers: Boolean = false,
    val showRideConfirmationSheet: Boolean = false,
    val activePrivateRideRequest: PrivateRideRequest? = null,
    val isRideRequestSheetVisible: Boolean = false,
    val isRouteVisible: Boolean = false,
    val confirmedRideId: String? = null,
    val driverInfoAfterAssignment: UserProfile? = null,
    val pendingRideRequests: List<PrivateRideRequest> = emptyList(),
    val newRideRequest: PrivateRideRequest? = null,
    val showDriverTripControlsSheet: Boolean = false,
    val showRideRequestSheet: Boolean = false,
    val isContactingDriver: Boolean = false,
    val currentTripStops: List<TransitStopInfo> = emptyList(),
    val showRideNotConfirmedDialog: Boolean = false,
    val rideNotConfirmedDialogDetails: PrivateRideRequest? = null,
    val activeRideRequestId: String? = null,
    val activeRideRequestDetails: PrivateRideRequest? = null,
    val assignedDriverDetails: UserProfile? = null,
    val currentRouteBackendPolyline: List<LatLng>? = null,
    val partialRoutePolylineForDriverApproach: List<LatLng> = emptyList(),
    val shouldNavigateToPassengerRequestRide: Boolean = false,
    val shouldNavigateToPassengerInRideTracking: Boolean = false,
    val shouldPassengerNavigateBackToHomeFromPassengerInRideTracking: Boolean = false,
    val rideRequestsList: List<PrivateRideRequest> = emptyList(),

    // Transporte público
    val publicTransportSuggestions: List<RouteInfo> = emptyList(),
    val selectedRouteInfo: RouteInfo? = null,
    val displayedMePolylines: List<LatLng> = emptyList(),
    val showTransportSearchResults: Boolean = false,
    val selectedTransportRouteDomainModel: el.colector.model.PublicTransportRoute? = null,
    val selectedRoutePolyline: List<LatLng>? = null,
    val isShowingRouteGeoJsonOnMap: Boolean = false,
    val routeTraceCoordinates: List<LatLng> = emptyList(),
    val currentVisibleRoutePoints: List<LatLng> = emptyList(),
    val shouldBroadcastPublicRoutePolyline: Boolean = false,
    val isDisplayingSpecificRouteDetailView: Boolean = false,
    val currentTransportRoutePolyline: List<LatLng>? = null,
    val currentRouteToDisplay: RouteInfo? = null,
    val selectedTransportRoute: RouteInfo? = null,
    val positionedVehicleMarkers: List<ActiveBusLocation> = emptyList(),
    val positionedStationMarkers: List<TransitStopInfo> = emptyList(),
    val vehicleDepartedPanelInfo: ActiveBusLocation? = null,
    val nearbyRoutesForDepartedVehiclePanel: List<RouteInfo>? = null,
    val showDepartedVehiclePanel: Boolean = false,
    val nearbyVehiclesMessage: String = "",
    val allNearbyVehicles: List<ActiveBusLocation> = emptyList(),
    val visibleVehicles: List<ActiveBusLocation> = emptyList(),
    val showNearbyVehiclesPanel: Boolean = false
) {
    // Propiedades Calculadas
    val isNavigationInProgress: Boolean
        get() = isEnteringPrivateRideMode || isFetchingDeviceLocation || isRequestingRideMode || isSearchingForDriver
                || isLoadingFare
}
