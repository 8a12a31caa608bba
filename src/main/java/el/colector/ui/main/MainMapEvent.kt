/*
 * Defines the closed set of events the main map screen can emit, one subtype per user action,
 * permission result or flow command. Events with no payload are singleton objects, while the rest
 * are data classes whose value equality compares their fields, such as coordinates, place details,
 * ids and flags. Because the interface is sealed, a `when` over a MainMapEvent can be checked for
 * exhaustiveness, so adding a subtype makes every exhaustive `when` fail to compile until it
 * handles the new case.
 */
package el.colector.ui.main

import com.google.android.gms.maps.model.LatLng
import el.colector.model.PrivateVehicleType
import el.colector.model.Trip

/**
 * Sealed, so every direct subtype must be declared in this module and package; here all of them
 * are nested inside the interface itself.
 */
sealed interface MainMapEvent {
    data class SearchQueryChanged(val query: String) : MainMapEvent
    data class SearchFieldFocusChanged(val isFocused: Boolean) : MainMapEvent
    data object SearchSubmitted : MainMapEvent
    data object ClearSearch : MainMapEvent
    data class DestinationQueryChanged(val query: String) : MainMapEvent
    /**
     * Search selections carry a full PlaceDetail, while the map selection on the next line carries
     * only a raw LatLng with no place data.
     */
    data class DestinationSelectedFromSearch(val place: PlaceDetail) : MainMapEvent
    data class DestinationSelectedFromMap(val latLng: LatLng) : MainMapEvent
    data object ConfirmDestinationFromSearch : MainMapEvent
    data class RecentSearchClicked(val query: String) : MainMapEvent
    /**
     * This is a plain object rather than a data object, so its toString prints the class name with
     * a hash code. Equality is still identity of the single instance, as with the data objects.
     */
    object ResetPassengerFlowState : MainMapEvent
    /**
     * Fine and coarse grants arrive as separate flags, so a result can grant only coarse location,
     * and both flags may be false.
     */
    data class PermissionsResult(val fineLocationGranted: Boolean, val coarseLocationGranted: Boolean) : MainMapEvent
    data object FetchInitialLocation : MainMapEvent
    data object FetchDeviceLocation : MainMapEvent
    object CheckInitialPermissions : MainMapEvent
    data object PermissionsNeeded : MainMapEvent
    data object PassengerLeftBus : MainMapEvent
    data class LoadingFareForRideRequest(val isLoading: Boolean) : MainMapEvent
    data object DismissErrorMessage : MainMapEvent
    data object DismissLocationErrorMessage : MainMapEvent
    object ToggleRideConsoleState : MainMapEvent
    data object RequestCarRide : MainMapEvent
    data object RequestMotoRide : MainMapEvent
    data class SelectPassengerDestination(val point: LatLng) : MainMapEvent
    data object ConfirmRideRequestDetails : MainMapEvent
    data object ClearCurrentRoutePolyline : MainMapEvent
    data object FetchAllPublicTransportRoutes : MainMapEvent
    data object ExitRideRequestMode : MainMapEvent
    data class EnterPrivateRideMode(val vehicleType: PrivateVehicleType) : MainMapEvent
    data object EnterPublicTransportMode : MainMapEvent
    data class NavigateToRideDetail(val rideId: String) : MainMapEvent
    data class PrepareToNavigateToRideDetails(val rideId: String) : MainMapEvent
    data object NavigateToMembership : MainMapEvent
    data object HomeIconClicked : MainMapEvent
    data class MapClicked(val latLng: LatLng) : MainMapEvent
    data class MapLongClicked(val latLng: LatLng) : MainMapEvent
    data class LoadInitialUserDataAndDriverStatus(val userId: String) : MainMapEvent
    data object NavigateToReports : MainMapEvent
    data object ClearCompletedTripForRating : MainMapEvent
    /**
     * Still part of the sealed set, so an exhaustive `when` must keep a branch for it. Its userId
     * is nullable, unlike the non-null userId in SetDriverOnlineStatus.
     */
    @Deprecated("Usar SetDriverOnlineStatus con el estado deseado")
    data class ToggleDriverOnlineStatus(val userId: String?) : MainMapEvent
    object ResetDriverFlowState : MainMapEvent
    data object TestEventPleaseWork : MainMapEvent
    data object NavigateToPublicRouteSearch : MainMapEvent
    data class LoadDriverInitialStatus(val userId: String?) : MainMapEvent
    data object ClearDriverStateOnSignOut: MainMapEvent
    data object ClearSelectedPublicTransportRoute : MainMapEvent
    data object ExitSpecificPublicTransportRouteDetailView : MainMapEvent
    data object NavigateToSocialNetwork : MainMapEvent
    /**
     * Carries the target state explicitly instead of toggling it. forceLocationRefreshIfOnline
     * defaults to false, so callers that omit it send false.
     */
    data class SetDriverOnlineStatus(
        val userId: String,
        val desiredOnlineStatus: Boolean,
        val forceLocationRefreshIfOnline: Boolean = false
    ) : MainMapEvent
    data object NavigateToGame : MainMapEvent
    data object ClearSelectedRouteBoundsAfterZoom : MainMapEvent

    data class DisplaySpecificPublicTransportRouteOnMap(val routeId: String) : MainMapEvent
//Publico
    // --- INICIO: Eventos para Búsqueda de Rutas de Transporte Público ---
    data class PublicTransportOriginSelected(val place: PlaceDetail) : MainMapEvent
    data class PublicTransportDestinationSelected(val place: PlaceDetail) : MainMapEvent
    data class PublicTransportSearchQueryChanged(val query: String) : MainMapEvent
    data object FindPublicTransportRoutes : MainMapEvent
    data class SelectPublicTransportRoute(val routeId: String) : MainMapEvent
    // --- FIN: Eventos para Búsqueda de Rutas de Transporte Público ---

    // --- Eventos para la nueva pantalla de Solicitud de Viaje Personalizado ---
    /**
     * Evento para iniciar la solicitud de un viaje.
     * @param origin La ubicación de origen.
     * @param originAddress La dirección en texto del origen.
     * @param destination La ubicación de destino.
     * @param destinationAddress La dirección en texto del destino.
     * @param vehicleType El tipo de vehículo seleccionado.
     * @param estimatedFare La tarifa estimada para el viaje.
     */
    data class SubmitRideRequest(
        val origin: LatLng,
        val originAddress: String,
        val destination: LatLng,
        val destinationAddress: String,
        val vehicleType: PrivateVehicleType,
        val estimatedFare: Double
    ) : MainMapEvent

    data object ExitPublicTransportMode : MainMapEvent // Evento para salir del modo transporte público
    // --- FIN: Eventos para la nueva pantalla de Solicitud de Viaje Personalizado ---
    object CancelRideRequest : MainMapEvent
    data class DisplayPrivateRidePolyline(val points: List<LatLng>) : MainMapEvent
    /**
     * trip is nullable, so the same event can carry either a Trip or null.
     */
    data class SetActivePrivateTrip(val trip: Trip?) : MainMapEvent

    data class DrawPrivateRideRoute(val origin: LatLng, val destination: LatLng) : MainMapEvent
    /**
     * Both coordinates are required and have the same type. The driver location comes first and
     * the pickup point second, so swapping them in a positional call still compiles.
     */
    data class DrawRouteFromDriverToPassenger(
        val driverLocation: LatLng,
        val passengerPickupLocation: LatLng
    ) : MainMapEvent
}
