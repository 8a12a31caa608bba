/*
 * Implements UserRepository with canned data and never queries Firestore: the injected
 * FirebaseFirestore appears only inside log messages. Reads match fixed ids in when blocks.
 * Profiles exist for four ids and drivers for two route codes, and any other input gives null or
 * an empty list. Writes log their arguments and return Result.Success(Unit) without keeping state,
 * so a later read never shows an earlier write. Flows are flowOf values that emit one Success and
 * complete. getAdministeredRouteIdForMaster answers synchronously through its callbacks on the
 * caller's thread.
 */
package el.colector.data.repository.preview

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint

import el.colector.data.repository.UserRepository
import el.colector.model.UserProfile
import el.colector.util.Result

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class UserRepositoryForPreview(private val firestore: FirebaseFirestore) : UserRepository {

    /**
     * Emits exactly one Success and then completes. An unknown id emits Success(null), not a
     * failure, so collectors must treat a null profile as a normal result.
     */
    override fun getUserProfileDataFlow(userId: String): Flow<Result<UserProfile?>> {
        Log.d("UserRepositoryForPreview", "Mocked: getUserProfileDataFlow for userId: $userId. Firestore instance: $firestore")
        return flowOf(Result.Success(getMockUserProfile(userId)))
    }

    /**
     * Uses the same lookup as the flow variant and returns it directly. For example,
     * "masterConRutaPreviewId" gives a MASTER profile, while "abc" gives Success(null).
     */
    override suspend fun getUserProfile(uid: String): Result<UserProfile?> {
        Log.d("UserRepositoryForPreview", "Mocked: getUserProfile for userId: $uid. Firestore instance: $firestore")
        return Result.Success(getMockUserProfile(uid))
    }

    /**
     * Nothing is stored, so getUserProfile for this uid still returns only the hardcoded profile
     * or null.
     */
    override suspend fun createUserProfile(userProfile: UserProfile): Result<Unit> {
        Log.d("UserRepositoryForPreview", "Mocked: createUserProfile for ${userProfile.uid}. Data: $userProfile. Firestore instance: $firestore")
        return Result.Success(Unit)
    }

    override suspend fun updateUserData(userId: String, data: Map<String, Any?>): Result<Unit> {
        Log.d("UserRepositoryForPreview", "Mocked: updateUserData for $userId with data: $data. Firestore instance: $firestore")
        return Result.Success(Unit)
    }

    /**
     * Matching is exact string equality. Only the PUBLIC_DRIVER entry sets isOnline,
     * lastKnownLocation and currentOperatingRouteId; the others leave those to UserProfile's
     * defaults. "masterConErrorPreviewId" is recognised by getAdministeredRouteIdForMaster but has
     * no profile here, so reading it yields null.
     */
    private fun getMockUserProfile(userId: String): UserProfile? {
        return when (userId) {

            "pasajeroPidiendoId" -> UserProfile(
                uid = userId,
                email = "pasajero_pidiendo@preview.com",
                role = "PASSENGER",
                name = "Pasajero Pidiendo (Preview)")

            "masterSinRutaPreviewId" -> UserProfile(
                uid = userId,
                email = "master_sin_ruta@preview.com",
                role = "MASTER",
                name = "Master Sin Ruta (Preview)"
            )

            "masterConRutaPreviewId" -> UserProfile(
                uid = userId,
                email = "master_con_ruta@preview.com",
                role = "MASTER",
                name = "Master Con Ruta (Preview)")
            "conductorOnlineConPermisosId" -> UserProfile(
                uid = userId,
                email = "conductor_online@preview.com",
                role = "PUBLIC_DRIVER",
                name = "Conductor Online (Preview)",
                isOnline = true,
                lastKnownLocation = GeoPoint(10.123, -70.456),
                currentOperatingRouteId = "ruta1_preview",
            )
            else -> {
                // Logged at warn level so unmatched ids stand out. The null reaches both callers
                // wrapped as Success(null).
                Log.w("UserRepositoryForPreview", "Mocked: No UserProfile predefinido para userId: $userId. Devolviendo null.")
                null
            }
        }
    }

    /**
     * Not persisted: after this call, reading "conductorOnlineConPermisosId" still reports
     * isOnline = true and route "ruta1_preview", whatever was passed.
     */
    override suspend fun updateUserOnlineStatusAndRoute(
        userId: String,
        isOnline: Boolean,
        newLocation: GeoPoint?,
        operatingRouteId: String?,
        isPublicMasterDriver: Boolean,
        detailedOperationalStatus: String?
    ): Result<Unit> {
        Log.d(
            "UserRepositoryForPreview",
            "Mocked: updateUserOnlineStatusAndRoute for $userId, isOnline: $isOnline, newLocation: $newLocation, routeId: $operatingRouteId, isMaster: $isPublicMasterDriver, detailedOperationalStatus: $detailedOperationalStatus. Firestore instance: $firestore"
        )
        return Result.Success(Unit) // Simplemente devuelve éxito en preview
    }

    override suspend fun updateDriverLocation(uid: String, location: GeoPoint): Result<Unit> {
        Log.d(
            "UserRepositoryForPreview",
            "Mocked: updateDriverLocation for $uid to $location. Firestore instance: $firestore"
        )
        return Result.Success(Unit)
    }

    override suspend fun updatePrivateDriverVehicleInfo(
        uid: String,
        vehiclePlate: String,
        vehicleModel: String,
        vehicleBrand: String,
        vehicleColor: String,
        vehicleYear: String
    ): Result<Unit> {
        Log.d(
            "UserRepositoryForPreview",
            "Mocked: updatePrivateDriverVehicleInfo for $uid. Plate: $vehiclePlate. Firestore instance: $firestore"
        )
        return Result.Success(Unit) // Simplemente devuelve éxito en preview
    }

    /**
     * "ruta1_preview" equals the driver profile's currentOperatingRouteId, and
     * "ruta_maestra_preview" is the id given to "masterConRutaPreviewId". Both codes therefore
     * show the same two drivers, and any other code emits Success(emptyList()).
     */
    override fun getOnlineDriversForRouteFlow(routeCode: String): Flow<Result<List<el.colector.ui.passenger.map.model.DriverMapMarkerInfo>>> {
        Log.d("UserRepositoryForPreview", "Mocked: getOnlineDriversForRouteFlow for routeCode: $routeCode. Firestore instance: $firestore")
        val mockDrivers = when (routeCode) {
            "ruta1_preview", "ruta_maestra_preview" -> listOf(
                el.colector.ui.passenger.map.model.DriverMapMarkerInfo("driverMock1", com.google.android.gms.maps.model.LatLng(10.1234, -70.4567), "PREVIEW-001", "PUBLIC_DRIVER"),
                el.colector.ui.passenger.map.model.DriverMapMarkerInfo("driverMock2", com.google.android.gms.maps.model.LatLng(10.1255, -70.4588), "PREVIEW-002", "PUBLIC_DRIVER")
            )
            else -> emptyList()
        }
        return flowOf(Result.Success(mockDrivers))
    }

    /**
     * Exactly one callback runs per call, before the function returns. Only
     * "masterConErrorPreviewId" reaches onFailure. "masterSinRutaPreviewId" and unknown ids both
     * get onSuccess(null), so a caller cannot tell them apart.
     */
    override fun getAdministeredRouteIdForMaster(masterUserId: String, onSuccess: (String?) -> Unit, onFailure: (Exception) -> Unit) {
        Log.d("UserRepositoryForPreview", "Mocked: getAdministeredRouteIdForMaster for masterUserId: $masterUserId. Firestore instance: $firestore")
        when (masterUserId) {
            // Simula un fallo al obtener la ruta
            "masterConErrorPreviewId" -> {
                Log.e("UserRepositoryForPreview", "Mocked: Fallo para Master '$masterUserId'.")
                onFailure(Exception("Mocked error: Fallo al obtener ruta para $masterUserId."))
            }
            "masterConRutaPreviewId" -> {
                Log.d("UserRepositoryForPreview", "Mocked: Master '$masterUserId' tiene ruta 'ruta_maestra_preview'.")
                onSuccess("ruta_maestra_preview") // ID de ruta fijo para este master en preview
            }
            "masterSinRutaPreviewId" -> {
                Log.d("UserRepositoryForPreview", "Mocked: Master '$masterUserId' no tiene ruta asignada.")
                onSuccess(null) // Este master NO tiene ruta asignada en este escenario de preview
            }
            else -> {
                // Para el resto, devuelve null (sin ruta asignada).
                Log.w("UserRepositoryForPreview", "Mocked: Master '$masterUserId' no tiene configuración específica de ruta para preview. Devolviendo null (sin ruta).")
                onSuccess(null)
            }
        }
    }
}
