/*
 * Loads a selected public transport route into the main map state and coordinates the route line
 * with the bus. A blank id clears every route field, asks the bus to clear the polyline, and stops
 * there. A real id is stored first with shouldBroadcastPublicRoutePolyline set to true and posted
 * to the bus. Only then are the details fetched from the repository. Success, Error and any thrown
 * exception each set that flag back to false. Cancellation is rethrown rather than reported.
 */
package el.colector

import android.util.Log

import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.model.TransitStopInfo
import el.colector.ui.main.MainMapUiState
import el.colector.util.Result

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

// Carga los detalles de la ruta pública seleccionada y notifica al bus
internal suspend fun MainViewModel.loadPublicTransportRoute(routeId: String?) {
    // Null, empty and whitespace-only ids all take this path, and it returns before any repository
    // call is made.
    if (routeId.isNullOrBlank()) {
        Log.w("MainViewModel", "MVM: onPublicTransportRouteSelected con routeId nulo/vacío. Limpiando selección y pidiendo limpieza de polilínea al bus.")
        _uiState.update {
            it.copy(
                selectedPublicTransportRouteId = null,
                selectedPublicTransportRouteDetails = null,
                selectedPublicTransportRouteStops = emptyList(),
                currentRoutePolyline = emptyList(),
                shouldBroadcastPublicRoutePolyline = false,
                selectedRouteBounds = null
            )
        }
        bus.clearPolyline()
        return
    }

    Log.i("MainViewModel", "MVM: Ruta pública seleccionada: $routeId. Cargando detalles y notificando al BUS.")
    // 1. Actualizar el UiState
    _uiState.update {
        // Only the id and the flag change here, so the previous route's details and stops stay in
        // the state until the fetch below replaces them.
        it.copy(
            selectedPublicTransportRouteId = routeId,
            shouldBroadcastPublicRoutePolyline = true // Indica que se necesita broadcast
        )
    }

    // 2. Notificar al bus para que PVM comience a cargar la polilínea
    //    PVM solo necesita el ID para pedir la polilínea.
    bus.postRouteIdToLoad(routeId)
    Log.d("MainViewModel", "MVM: routeId '$routeId' enviado al BUS para carga de polilínea por PVM.")

    try {
        // This suspends; any exception it throws is handled by the catch blocks at the end.
        val routeDetailsResult =
            publicTransportRepository.getPublicTransportRouteDetails(routeId)
        when (routeDetailsResult) {
            is Result.Success -> {
                val actualRouteDetails: PublicTransportRouteDTO? =
                    routeDetailsResult.data
                _uiState.update {
                    // Stops come from toTransitStops, which drops stops without a position; null
                    // details give an empty list through orEmpty.
                    it.copy(
                        selectedPublicTransportRouteDetails = actualRouteDetails,
                        selectedPublicTransportRouteStops = actualRouteDetails?.toTransitStops().orEmpty(),
                        shouldBroadcastPublicRoutePolyline = false
                    )
                }
                // A null payload still counts as success, so the state already holds null details
                // and no stops.
                if (actualRouteDetails != null) {
                    Log.i(
                        "MainViewModel",
                        "MVM: Detalles de la ruta $routeId cargados en MVM: ${actualRouteDetails.name}"
                    )
                } else {
                    Log.w(
                        "MainViewModel",
                        "MVM: Detalles de la ruta $routeId cargados pero son NULOS (éxito con datos nulos)."
                    )
                }
            }

            is Result.Error -> {
                Log.e(
                    "MainViewModel",
                    "MVM: Error al cargar detalles de la ruta $routeId desde el repositorio.",
                    routeDetailsResult.exception
                )
                _uiState.update {
                    // Details and stops are cleared, but selectedPublicTransportRouteId stays set
                    // to routeId.
                    it.copy(
                        generalErrorMessage = "Error al obtener detalles de la ruta: ${routeDetailsResult.exception.localizedMessage}",
                        selectedPublicTransportRouteDetails = null,
                        selectedPublicTransportRouteStops = emptyList(),
                        shouldBroadcastPublicRoutePolyline = false
                    )
                }
            }

            else -> {
                // Any other result leaves the state untouched, so
                // shouldBroadcastPublicRoutePolyline keeps the true set above.
                Log.d(
                    "MainViewModel",
                    "MVM: onPublicTransportRouteSelected - Resultado no fue ni Success ni Error."
                )
            }
        }
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so without this rethrow the generic catch below
        // would swallow coroutine cancellation.
        throw e
    } catch (e: Exception) { // Captura excepciones de la llamada al repositorio
        // o excepciones en la lógica del bloque try anterior
        Log.e(
            "MainViewModel",
            "MVM: Excepción inesperada en el bloque de carga de detalles de ruta para $routeId.",
            e
        )
        // Unlike the Error branch, this path keeps whatever details and stops are already in the
        // state.
        _uiState.update {
            it.copy(
                generalErrorMessage = "Error inesperado (catch): ${e.localizedMessage}",
                shouldBroadcastPublicRoutePolyline = false
            )
        }
    }
}

/** The route's stops that have a position, as the main map draws them. */
internal fun PublicTransportRouteDTO.toTransitStops(): List<TransitStopInfo> =
    stops.mapNotNull { stop -> stop.toLatLng()?.let { TransitStopInfo(name = stop.name, location = it) } }
