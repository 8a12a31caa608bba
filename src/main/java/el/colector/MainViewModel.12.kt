package el.colector

import android.app.Application
import android.location.Address
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.android.PolyUtil
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.model.PrivateRideRequest
import el.colector.model.RouteInfo
import el.colector.model.UserRole
import el.colector.ui.main.MainMapUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()


    private val _uiState = MutableStateFlow(MainMapUiState())

    /**
     * Kept as the source for local filtering, so each keystroke filters in memory without a new
     * query.
     */
    private var _rawPublicTransportRoutesDTOs: List<PublicTransportRouteDTO> = emptyList()

    private val _viewedRideRequestDetails = MutableStateFlow<PrivateRideRequest?>(null)
    private val _isLoadingRideDetails = MutableStateFlow<Boolean>(false)

    private val _availableRideRequests = MutableStateFlow<List<PrivateRideRequest>>(emptyList())
    private val _isPrivateRideNavigationInitiated = MutableStateFlow(false)

    fun updateUserRole(newRole: UserRole) {
        // Driver mode follows the new role, so switching to a non-driver role also turns it off;
        // the same role changes nothing.
        if (_uiState.value.userRole != newRole) {
            Log.i("MainViewModel", "Actualizando rol de usuario en ViewModel: De '${_uiState.value.userRole}' a '$newRole'")
            var activateDriverModeIfNeeded = newRole.isDriver()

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


    fun resetPrivateRideNavigationStatus() {
        Log.d("MainViewModel", "resetPrivateRideNavigationStatus: Reseteando _isPrivateRideNavigationInitiated a false.")
        _isPrivateRideNavigationInitiated.value = false

    }

    /**
     * Tied to viewModelScope, so the load is cancelled when the ViewModel is cleared.
     */
    private fun loadPublicTransportRoutes(searchQuery: String? = null) {
        viewModelScope.launch {
            loadPublicTransportRoutesBody(searchQuery)
        }
    }

    fun onPublicTransportSearchQueryChanged(query: String) {
        val fullListFromSource: List<PublicTransportRouteDTO> = _rawPublicTransportRoutesDTOs

        // A blank query restores the full list; otherwise the match is case-insensitive on name or
        // code, and a null name or code never matches.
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
        val mappedRouteInfoList: List<RouteInfo> = filteredDtoList.map { dtoFromMapped ->
            RouteInfo(
                id = dtoFromMapped.id.takeIf { it.isNotBlank() } ?: "ID_DESCONOCIDO_QUERY_${System.nanoTime()}",
                nombre = dtoFromMapped.name.takeIf { it.isNotBlank() } ?: "Nombre no disponible",
                codigo = dtoFromMapped.code ?: "S/C",
                rif = dtoFromMapped.rif
            )
        }

        // An error message is shown only for a non-blank query with no matches; an empty source
        // list with a blank query shows no error.
        _uiState.update { state ->
            state.copy(
                publicTransportSearchQuery = query,
                routeList = mappedRouteInfoList,
                routesError = if (mappedRouteInfoList.isEmpty() && query.isNotBlank()) "No se encontraron rutas con '$query'." else null
            )
        }
        Log.d("MainViewModel", "onPublicTransportSearchQueryChanged: Query '$query'. DTOs filtrados: ${filteredDtoList.size}. UiState actualizado.")
    }
    /**
     * Joins the non-blank parts in this order, e.g. "Calle 5, Centro, Lima, Peru"; falls back to
     * the first address line when all parts are missing.
     */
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
     * Order matters: stop listening first so no incoming request refills the list after it is
     * emptied, then start loading the chosen ride.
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
        // Returns before touching the loading flag or the shown details, so a blank id leaves the
        // current state as it is.
        if (rideId.isBlank()) {
            Log.e("MainViewModel", "loadDetailsAndThenNavigate: rideId está vacío, se aborta la operación.")
            return
        }

        // Configurar estado inicial
        _isLoadingRideDetails.value = true
        // Cleared before the fetch so details of a previously viewed ride are never shown while
        // the new one loads.
        _viewedRideRequestDetails.value = null

        Log.d("MainViewModel", "loadDetailsAndThenNavigate: Estado limpiado. Cargando detalles para rideId: $rideId")

        // The Firestore read runs on IO; every outcome below switches back to Main before touching
        // state or navigating.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Obtener datos de Firestore
                val rideDocument = firestore.collection("private_ride_requests").document(rideId).get().await()

                if (rideDocument.exists()) {
                    // toObject can yield null, which is passed on as is; otherwise the id is taken
                    // from the document itself rather than from the stored fields.
                    val loadedRideDetails = rideDocument.toObject(PrivateRideRequest::class.java)?.apply {
                        this.id = rideDocument.id
                    }

                    // Volver al hilo principal para NAVEGAR
                    withContext(Dispatchers.Main) {
                        applyRideDetailsAndNavigate(loadedRideDetails, rideId)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showRideNotFound(rideId)
                    }
                }

            } catch (e: Exception) {
                // Any failure of the read or the mapping ends here, so the loading path always
                // finishes with one of the three handlers.
                withContext(Dispatchers.Main) {
                    showRideLoadError(rideId, e)
                }
            }
        }
    }

    fun handlePublicTransportRouteSelected(route: PublicTransportRouteDTO) {
        Log.d("MainViewModel", "Ruta de transporte público seleccionada: ${route.name} (ID: ${route.id}, Code: ${route.code})")

        val encodedPolylineString = route.encodedPolyline
        // A missing polyline or a failed decode gives an empty point list, yet the route is still
        // selected and the polyline flag still turned on.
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
                selectedPublicTransportRouteForMapView = route,
                selectedRouteGeoJsonPointsForMapView = decodedPoints,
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
                selectedPublicTransportRouteForMapView = null,
                selectedRouteGeoJsonPointsForMapView = emptyList(),
                selectedRouteStopsForMapView = emptyList(),
                selectedRouteBoundsForMapView = null
            )
        }
    }

    private fun performSearchInternal(query: String, isDestinationSearch: Boolean = false) {
        viewModelScope.launch {
            performSearchBody(query, isDestinationSearch)
        }
    }

}
