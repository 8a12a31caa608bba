/*
 * Declares the user data contract: profile reads, as a one-shot Result or as a Flow of Results,
 * and profile creation and partial updates through a field map. It also covers driver location,
 * vehicle and online-status writes, and a callback-based lookup of the route a master administers.
 */
package el.colector.data.repository

import com.google.firebase.firestore.GeoPoint

import el.colector.model.UserProfile
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.util.Result

import kotlinx.coroutines.flow.Flow

interface UserRepository {
    suspend fun getUserProfile(uid: String): Result<UserProfile?>
    fun getUserProfileDataFlow(userId: String): Flow<Result<UserProfile?>>
    suspend fun updateUserData(userId: String, data: Map<String, Any?>): Result<Unit>
    suspend fun createUserProfile(userProfile: UserProfile): Result<Unit>
    /**
     * Each emitted driver list is wrapped in a Result, so callers receive errors as values inside
     * the stream.
     */
    fun getOnlineDriversForRouteFlow(routeCode: String): Flow<Result<List<DriverMapMarkerInfo>>>
    suspend fun updateUserOnlineStatusAndRoute(
        userId: String,
        isOnline: Boolean,
        newLocation: GeoPoint?,
        operatingRouteId: String?,
        isPublicMasterDriver: Boolean,
        detailedOperationalStatus: String?
    ): Result<Unit>
    suspend fun updateDriverLocation(uid: String, location: GeoPoint): Result<Unit>
    suspend fun updatePrivateDriverVehicleInfo(
        uid: String,
        vehiclePlate: String,
        vehicleModel: String,
        vehicleBrand: String,
        vehicleColor: String,
        vehicleYear: String
    ): Result<Unit>
    /**
     * Unlike the other members, this one is neither suspend nor Result-based. Outcomes come
     * through the two callbacks, and a null route id is a possible success value.
     */
    fun getAdministeredRouteIdForMaster(
        masterUserId: String,
        onSuccess: (routeId: String?) -> Unit,
        onFailure: (e: Exception) -> Unit
    )
}
