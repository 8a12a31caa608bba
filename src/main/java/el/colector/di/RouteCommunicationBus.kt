/*
 * Relays route data between components through two shared flows. One carries a route id to load,
 * and the other carries polyline points.
 */
package el.colector.di

import com.google.android.gms.maps.model.LatLng

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class RouteCommunicationBus @Inject constructor() {

    /**
     * With replay = 1, a collector that subscribes after the post still receives the latest id.
     */
    private val _routeIdToLoad = MutableSharedFlow<String>(replay = 1)
    val routeIdToLoad: SharedFlow<String> = _routeIdToLoad.asSharedFlow()

    /**
     * Has no replay or buffer: a list posted with no collector is dropped, and otherwise emit
     * suspends until every collector takes it.
     */
    private val _routePolylinePointsLoaded = MutableSharedFlow<List<LatLng>>()
    val routePolylinePointsLoaded: SharedFlow<List<LatLng>> =
            _routePolylinePointsLoaded.asSharedFlow()

    suspend fun postRouteIdToLoad(routeId: String) {
        _routeIdToLoad.emit(routeId)
    }

    suspend fun postPolylinePoints(points: List<LatLng>) {
        _routePolylinePointsLoaded.emit(points)
    }

    // Limpia la polilínea emitiendo una lista vacía
    suspend fun clearPolyline() {
        _routePolylinePointsLoaded.emit(emptyList())
    }
}
