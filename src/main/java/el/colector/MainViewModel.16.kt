package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import el.colector.common.VehicleType
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.PlaceDetail
import el.colector.ui.main.UiDriverStatus
import el.colector.util.toPrivateVehicleType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel @JvmOverloads constructor(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(MainMapUiState())
    private val _isDisplayingSpecificRouteDetailView = MutableStateFlow(false)

    private fun handleToggleDriverOnlineStatus(event: MainMapEvent.ToggleDriverOnlineStatus) {
        // A null or blank userId is rejected with a user-facing error, and no status request is
        // sent.
        if (event.userId.isNullOrBlank()) {
            Log.e("MainViewModel", "ToggleDriverOnlineStatus: userId es nulo o vacío.")
            _uiState.update { it.copy(errorMessage = "Error de identificación de usuario.") }
            return
        }

        val currentUiState = _uiState.value
        val currentDriverStatusInUi = currentUiState.driverStatus

        // A repeat toggle for the same user while a change is still LOADING is dropped so that two
        // opposite requests can't race. A different userId is not blocked by this check.
        if (currentUiState.providedUserId == event.userId && currentDriverStatusInUi == UiDriverStatus.LOADING) {
            Log.w("MainViewModel", "ToggleDriverOnlineStatus: Intento de cambiar estado para ${event.userId} mientras ya está cargando. Ignorando.")
            return
        }

        // Any status other than ONLINE (OFFLINE, UNKNOWN, or LOADING for another user) maps to
        // going online. Only ONLINE maps to going offline.
        val newDesiredStatus = currentDriverStatusInUi != UiDriverStatus.ONLINE
        Log.d("MainViewModel", "ToggleDriverOnlineStatus: Current status in UI: $currentDriverStatusInUi, New desired status for ${event.userId}: $newDesiredStatus")

        onEvent(
            MainMapEvent.SetDriverOnlineStatus(
                userId = event.userId,
                isOnline = newDesiredStatus,
                immediateUiUpdate = true
            )
        )
    }

    private fun getDirections(origin: LatLng, destination: LatLng) {
        viewModelScope.launch {
            // routingErrorMessage carries progress and success text as well as the empty-route
            // message. Exceptions are reported in errorMessage instead.
            _uiState.update { it.copy(routingErrorMessage = "Calculando ruta...") }
            try {
                val path = withContext(Dispatchers.IO) {
                    routePoints(origin, destination)
                }

                // A null result throws here and is reported through the catch below as
                // errorMessage, not as routingErrorMessage.
                if (path!!.isNotEmpty()) {
                    _uiState.update {
                        it.copy(
                            routingErrorMessage = "Ruta para el viaje privado encontrada.",
                            searchedRoutePoints = path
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
                        errorMessage = "Error al calcular la ruta: ${e.localizedMessage}"
                    )
                }
            }
        }
    }

    /**
     * Resets driver fields and the trip search and markers. Location and permission fields are
     * left unchanged.
     */
    private fun clearDriverStateOnSignOutInternal() {
        Log.d("MainViewModel", "Cerrando sesión del conductor y limpiando estado específico del conductor.")
        _uiState.update {
            it.copy(
                driverStatus = UiDriverStatus.UNKNOWN,
                isDriverStatusLoading = false,
                isDriverMode = false,
                vehicleDepartedPanelInfo = null,
                nearbyRoutesForDepartedVehiclePanel = null,
                showDepartedVehiclePanel = false,
                errorMessage = null,
                transportStatusMessage = null,
                friendlyErrorMessage = null,
                loggedInDriver = null,
                requestedVehicleType = null,

                // Limpiar datos de viaje específicos
                searchQuery = "",
                predictions = emptyList(),
                destinationPlace = null,
                destinationLatLng = null,
                isSearchActive = false,
                isLoadingPredictions = false,
                isLoadingPlaceDetails = false,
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

    /**
     * Clears any previous trip, panel and marker state before the vehicle request starts, so stale
     * results are not shown with the new type.
     */
    private fun handleRequestVehicleType(generalVehicleType: VehicleType) {
        Log.d("MainViewModel", "Solicitando viaje con vehículo (tipo general): $generalVehicleType")
        val privateVehType = generalVehicleType.toPrivateVehicleType()

        _uiState.update {
            it.copy(
                vehicleDepartedPanelInfo = null,
                nearbyRoutesForDepartedVehiclePanel = null,
                showDepartedVehiclePanel = false,
                isLoadingTransportRoute = false,
                errorMessage = null,
                transportStatusMessage = null,
                requestedVehicleType = privateVehType,
                searchQuery = "",
                predictions = emptyList(),
                destinationPlace = null,
                destinationLatLng = null,
                isSearchActive = false,
                isLoadingPredictions = false,
                isLoadingPlaceDetails = false,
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
        // This reads the separate _isDisplayingSpecificRouteDetailView flow, not the uiState field
        // that was just set to false above, so the exit handler still runs when needed.
        if (_isDisplayingSpecificRouteDetailView.value) {
            handleExitSpecificPublicTransportRouteDetailView()
        }
        // A location fetch is only attempted when one of the location permissions is granted.
        // Otherwise userLocation stays null.
        if (_uiState.value.userLocation == null && (_uiState.value.fineLocationPermissionGranted || _uiState.value.coarseLocationPermissionGranted)) {
            Log.d("MainViewModel", "handleRequestVehicleType: User location es null, intentando obtenerla.")
            fetchDeviceLocationInternal()
        }

        // This calls the suspending overload with this ViewModel, after the synchronous state
        // reset above has been applied.
        viewModelScope.launch {
            handleRequestVehicleType(privateVehType, this@MainViewModel, generalVehicleType)
        }
    }

    private fun handleDestinationSelectedFromSearch(event: MainMapEvent.DestinationSelectedFromSearch) {
        Log.d("MainViewModel", "Destino seleccionado de la búsqueda: ID=${event.place.id}, Name=${event.place.name}, Address=${event.place.address}")
        _uiState.update {
            it.copy(
                destinationPlace = event.place,
                searchQuery = event.place.name ?: "", // Actualizar la caja de búsqueda con el nombre del lugar seleccionado
                predictions = emptyList(), // Limpiar predicciones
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
        // The name is rounded to 4 decimals in the default locale, e.g. 19.43260512 becomes
        // "19.4326", and some locales use a comma. The id and address keep full precision.
        val generatedPlaceName = "Destino del mapa (${String.format("%.4f", event.latLng.latitude)}, ${String.format("%.4f", event.latLng.longitude)})"
        val placeFromMap = PlaceDetail(
            id = "map_selected_${event.latLng.latitude}_${event.latLng.longitude}",
            name = generatedPlaceName,
            address = "Lat: ${event.latLng.latitude}, Lng: ${event.latLng.longitude}",
            latLng = event.latLng
        )

        _uiState.update {
            it.copy(
                destinationPlace = placeFromMap,
                searchQuery = placeFromMap.name ?: "",
                predictions = emptyList()
            )
        }
        // The generated name is never blank, so map picks are always added to recent searches.
        // Search picks are added only when they have a non-blank name.
        addSearchToRecentAndUpdateUi(generatedPlaceName)
    }

}
