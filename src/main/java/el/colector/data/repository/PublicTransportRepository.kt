/*
 * Declares suspend operations for reading public transport routes and tracking which drivers are
 * active on a route, each returning a Result, with positions given as Firestore GeoPoint values.
 */
package el.colector.data.repository

import com.google.firebase.firestore.GeoPoint

import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.util.Result

interface PublicTransportRepository {
    suspend fun getPublicRoutes(keyword: String? = null): Result<List<PublicTransportRouteDTO>>
    suspend fun getAllPublicRoutes(): Result<List<PublicTransportRouteDTO>>

    suspend fun getPublicTransportRouteDetails(routeId: String): Result<PublicTransportRouteDTO?>

    /**
     * The initial location may be null here, whereas a location update always requires one.
     */
    suspend fun addActiveDriverToRoute(routeId: String, driverId: String, initialLocation: GeoPoint?): Result<Unit>
    suspend fun removeActiveDriverFromRoute(routeId: String, driverId: String): Result<Unit>
    suspend fun updateActiveDriverLocationOnRoute(routeId: String, driverId: String, newLocation: GeoPoint): Result<Unit>
}
