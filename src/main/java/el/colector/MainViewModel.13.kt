package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.model.RouteInfo
import el.colector.ui.main.MainMapUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal const val LOG_TAG = "MainViewModel"

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(MainMapUiState())
    /**
     * Starts empty, so search shows nothing and selection fails until it is filled.
     */
    private var _rawPublicTransportRoutesDTOs: List<PublicTransportRouteDTO> = emptyList()

    private companion object {
        const val TAG = LOG_TAG
    }

    fun fetchAllPublicTransportRoutes() {
        if (_uiState.value.isLoadingPublicTransportRoutes) {
            Log.d(LOG_TAG, "fetchAllPublicTransportRoutes: Ya se están cargando las rutas, se omite nueva llamada.")
            return
        }
        Log.d(LOG_TAG, "fetchAllPublicTransportRoutes: Lanzando corrutina para llamar a handleFetchAllPublicTransportRoutesInternal.")
        // The loading flag is set before the coroutine starts, so a repeat call made before it
        // runs hits the guard above and returns.
        _uiState.update {
            it.copy(
                publicTransportDataError = null,
                errorPublicTransportRoutes = null,
                isLoadingPublicTransportRoutes = true
            )
        }
        viewModelScope.launch {
            handleFetchAllPublicTransportRoutesInternal()
        }
    }

    private fun handlePublicTransportSearchQueryChanged(query: String) {
        viewModelScope.launch {
            // Snapshot of the cache, so the mapping and the log both read the same list.
            val currentRawDtos = _rawPublicTransportRoutesDTOs // Acceder a la caché raw

            // A blank query (empty or only whitespace) shows every cached route and clears the
            // error. An empty cache gives an empty list with no message.
            if (query.isBlank()) {
                // Si la query está vacía, mostrar todas las rutas cacheadas como RouteInfo
                val allRoutesForSheet = currentRawDtos.map { dto ->
                    RouteInfo(
                        id = dto.id.ifBlank { "ID_DESCONOCIDO_${System.nanoTime()}" },
                        name = dto.name.ifBlank { "Nombre no disponible" },
                        code = dto.code ?: "S/C",
                        rif = dto.rif
                    )
                }
                _uiState.update {
                    it.copy(
                        transportSearchQuery = query,
                        publicTransportSearchResults = allRoutesForSheet, // Mostrar todas
                        errorPublicTransportRoutes = null
                    )
                }
                Log.d(TAG, "Search query blank. Displaying all ${currentRawDtos.size} cached DTOs as RouteInfo.")
            } else {
                // Si hay query, filtrar localmente los DTOs crudos y luego mapear
                val filteredDtos = currentRawDtos.filter { routeDto ->
                    routeDto.name.lowercase().contains(query.lowercase()) ||
                            (routeDto.code?.lowercase()?.contains(query.lowercase()) == true)
                }
                // A blank id becomes a placeholder built from System.nanoTime(), so it differs on
                // every call. handleSelectPublicTransportRoute matches on the raw DTO id, so it
                // cannot resolve such an entry.
                val filteredRoutesForSheet = filteredDtos.map { dto ->
                    RouteInfo(
                        id = dto.id.ifBlank { "ID_DESCONOCIDO_QUERY_${System.nanoTime()}" },
                        name = dto.name.ifBlank { "Nombre no disponible" },
                        code = dto.code ?: "S/C",
                        rif = dto.rif
                    )
                }
                _uiState.update {
                    it.copy(
                        transportSearchQuery = query,
                        publicTransportSearchResults = filteredRoutesForSheet,
                        errorPublicTransportRoutes = if (filteredRoutesForSheet.isEmpty()) "No se encontraron rutas con '$query'." else null
                    )
                }
                Log.d(TAG, "Search query '$query'. Filtered DTOs: ${filteredDtos.size}. Displaying as RouteInfo.")
            }
        }
    }
    private fun handleSelectPublicTransportRoute(routeId: String) {
        Log.d(LOG_TAG, "handleSelectPublicTransportRoute: Seleccionando ruta con ID: '$routeId'")

        // Buscar el DTO de la ruta en la caché para obtener los puntos de la polilínea
        val selectedRouteDto = _rawPublicTransportRoutesDTOs.find { it.id == routeId }

        // An unknown id only sets publicTransportDataError and leaves the current selection
        // unchanged.
        if (selectedRouteDto == null) {
            Log.e(LOG_TAG, "handleSelectPublicTransportRoute: No se encontró la ruta DTO con id '$routeId' en la caché _rawPublicTransportRoutesDTOs.")
            _uiState.update {
                it.copy(
                    publicTransportDataError = "Error: No se pudieron encontrar los detalles de la ruta seleccionada."
                )
            }
            return
        }

        Log.d(LOG_TAG, "handleSelectPublicTransportRoute: Ruta encontrada: '${selectedRouteDto.name}'")

        val polylinePointsForMap: List<LatLng> = selectedRouteDto.pathAsLatLng

        if (polylinePointsForMap.isEmpty()) {
            Log.w(LOG_TAG, "handleSelectPublicTransportRoute: La ruta '${selectedRouteDto.name}' no tiene puntos de polilínea para dibujar.")
            // Se seleccionará la ruta pero sin polilínea si está vacía.
        } else {
            Log.i(LOG_TAG, "handleSelectPublicTransportRoute: Ruta '${selectedRouteDto.name}' tiene ${polylinePointsForMap.size} puntos listos para la UI.")
        }

        val boundsBuilder = LatLngBounds.builder()
        polylinePointsForMap.forEach { point -> boundsBuilder.include(point) }
        // build() throws IllegalStateException when no point was included, which happens for an
        // empty path. It is caught so the selection still goes ahead.
        try {
            boundsBuilder.build()
        } catch (e: IllegalStateException) {
            Log.w(LOG_TAG, "No se pudieron crear los bounds para la ruta (probablemente < 2 puntos).", e)
        }

        // Hides the results list and resets the domain model. Details are loaded after this update
        // in their own coroutine.
        _uiState.update {
            it.copy(
                showTransportSearchResults = false,
                selectedTransportRouteId = routeId,
                selectedTransportRoutePolylinePoints = polylinePointsForMap,
                isLoadingSelectedTransportRouteDetails = false,
                selectedTransportRouteDomainModel = null
            )
        }

        viewModelScope.launch {
            loadSelectedPublicTransportRouteDetails(routeId)
        }
    }
    /**
     * Rebuilt on each call. Only "ruta_1" to "ruta_3" resolve. Any other id logs a warning and
     * returns null.
     */
    private fun fetchSimulatedDomainRouteById(routeId: String): el.colector.model.PublicTransportRoute? {
        // Rutas de dominio simuladas
        val simulatedOriginalDomainRoutes = listOf(
            el.colector.model.PublicTransportRoute("ruta_1", "Ruta 101 - Centro a Norte", null, null, null, null, "polyline_key_for_ruta_1", emptyList(), null),
            el.colector.model.PublicTransportRoute("ruta_2", "Ruta 202 - Este a Oeste", null, null, null, null, "polyline_key_for_ruta_2", emptyList(), null),
            el.colector.model.PublicTransportRoute("ruta_3", "Circular Sur", null, null, null, null, "polyline_key_for_ruta_3", emptyList(), null)
        )

        return simulatedOriginalDomainRoutes.find { it.id == routeId } ?: run {
            Log.w(LOG_TAG, "fetchSimulatedDomainRouteById: No se encontró la ruta de dominio simulada para el ID: $routeId. Revisa los IDs en simulatedOriginalDomainRoutes.")
            null
        }
    }
    private fun handleClearSelectedPublicTransportRoute() {
        Log.d(LOG_TAG, "handleClearSelectedPublicTransportRoute: Limpiando selección de ruta de transporte público.")
        _uiState.update {
            it.copy(
                selectedTransportRouteInfo = null,
                selectedTransportRouteBounds = null,
                selectedTransportRoutePolylinePoints = emptyList(),
                selectedTransportRouteStops = emptyList(),
                isLoadingSelectedTransportRouteDetails = false,
                selectedTransportRouteDomainModel = null // Limpiar el modelo de dominio
            )
        }
    }
}
