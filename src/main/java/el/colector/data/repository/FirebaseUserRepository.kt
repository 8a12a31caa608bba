/*
 * Reads and writes user documents in the Firestore "users" collection and looks up routes in
 * "publicTransportRoutes", returning each outcome as a Result instead of throwing. Suspend methods
 * reject blank ids before touching Firestore, await a single task, and turn any exception into
 * Result.failure. Writes that change an existing user also stamp "updatedAt" with a server
 * timestamp. getAdministeredRouteIdForMaster reports through callbacks instead.
 * getOnlineDriversForRouteFlow keeps a snapshot listener open and turns every change into a fresh
 * list of map markers until its collector stops.
 */
package el.colector.data.repository

import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint

import el.colector.model.UserProfile
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.util.Result

import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

class FirebaseUserRepository @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth
) : UserRepository {

    /**
     * Collection references are built once at construction. Every user method addresses a document
     * whose id is the uid or userId it is given.
     */
    private val usersCollection = firestore.collection("users")
    private val publicTransportRoutesCollection = firestore.collection("publicTransportRoutes")
    private val TAG = "FirebaseUserRepository"

    /**
     * A null inside Result.success means the document does not exist, which callers can tell apart
     * from a read error carried in Result.failure. For example, a uid of "  " returns the failure
     * at once without any network call.
     */
    override suspend fun getUserProfile(uid: String): Result<UserProfile?> {
        if (uid.isBlank()) {
            Log.w(TAG, "getUserProfile: uid is blank.")
            return Result.failure(IllegalArgumentException("User ID cannot be blank."))
        }
        return try {
            // await suspends until the read finishes; a failed task throws here and is turned into
            // a failure below.
            val document = usersCollection.document(uid).get().await()
            if (document.exists()) {
                // Fields are mapped onto UserProfile by property name. A mapping exception is also
                // caught and returned as a failure.
                val userProfile = document.toObject(UserProfile::class.java)
                Log.d(TAG, "getUserProfile: User profile $uid found. Profile: $userProfile, OperationalStatus: ${userProfile?.operationalStatus}")
                Result.success(userProfile)
            } else {
                Log.d(TAG, "getUserProfile: User profile $uid not found")
                Result.success(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getUserProfile: Error getting user profile $uid", e)
            Result.failure(e)
        }
    }

    /**
     * A blank id still returns a Flow, holding one failure, so collectors handle bad input the
     * same way as a read error.
     */
    override fun getUserProfileDataFlow(userId: String): Flow<Result<UserProfile?>> {
        if (userId.isBlank()) {
            Log.w(TAG, "getUserProfileDataFlow: userId is blank.")
            return flowOf(Result.failure(IllegalArgumentException("User ID cannot be blank.")))
        }
        // This is a cold flow. Each collection does one read and emits one Result; it does not
        // follow later changes to the document.
        // The Result is emitted outside the try, so an exception thrown by the collector reaches
        // it unchanged instead of being caught here.
        return flow {
            val result = try {
                val document = usersCollection.document(userId).get().await()
                if (document.exists()) {
                    val userProfile = document.toObject(UserProfile::class.java)
                    Log.d(TAG, "getUserProfileDataFlow: User profile $userId found. Profile: $userProfile, OperationalStatus: ${userProfile?.operationalStatus}")
                    Result.success(userProfile)
                } else {
                    Log.d(TAG, "getUserProfileDataFlow: User profile $userId not found")
                    Result.success(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "getUserProfileDataFlow: Error getting user profile $userId", e)
                Result.failure(e)
            }
            emit(result)
        }
    }

    /**
     * set without merge replaces the whole document at this uid. Calling it for an existing
     * profile silently overwrites it and drops fields not present in userProfile.
     */
    override suspend fun createUserProfile(userProfile: UserProfile): Result<Unit> {
        if (userProfile.uid.isBlank()) {
            Log.w(TAG, "createUserProfile: UserProfile UID is blank.")
            return Result.failure(IllegalArgumentException("UserProfile UID cannot be blank for creation."))
        }
        Log.d(TAG, "createUserProfile: Creating user profile for ${userProfile.uid} with data: $userProfile")
        return try {
            usersCollection.document(userProfile.uid).set(userProfile).await()
            Log.d(TAG, "createUserProfile: User profile ${userProfile.uid} created successfully.")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "createUserProfile: Error creating user profile ${userProfile.uid}", e)
            Result.failure(e)
        }
    }

    /**
     * Unlike createUserProfile, update changes only the listed keys and fails if the document does
     * not exist yet. An empty map is rejected first, so no write is sent that would only touch
     * updatedAt.
     */
    override suspend fun updateUserData(userId: String, data: Map<String, Any?>): Result<Unit> {
        if (userId.isBlank()) {
            Log.w(TAG, "updateUserData: User ID is blank.")
            return Result.failure(IllegalArgumentException("User ID cannot be blank for update."))
        }
        if (data.isEmpty()) {
            Log.w(TAG, "updateUserData: Data map is empty for userId $userId.")
            return Result.failure(IllegalArgumentException("Data map cannot be empty for update."))
        }
        // The caller's map is copied, not modified. Any "updatedAt" the caller passes is replaced
        // by the server timestamp.
        val updatesWithTimestamp = data.toMutableMap()
        updatesWithTimestamp["updatedAt"] = FieldValue.serverTimestamp()

        Log.d(TAG, "updateUserData: Updating user $userId with $updatesWithTimestamp")
        return try {
            usersCollection.document(userId).update(updatesWithTimestamp).await()
            Log.d(TAG, "updateUserData: User data for $userId updated successfully.")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "updateUserData: Error updating user data for $userId", e)
            Result.failure(e)
        }
    }

    /**
     * All changes go into one map and one update call, so Firestore applies status, location and
     * route id together or not at all.
     */
    override suspend fun updateUserOnlineStatusAndRoute(
        userId: String,
        isOnline: Boolean,
        newLocation: GeoPoint?,
        operatingRouteId: String?,
        isPublicMasterDriver: Boolean,
        detailedOperationalStatus: String?
    ): Result<Unit> {
        if (userId.isBlank()) {
            Log.w(TAG, "updateUserOnlineStatusAndRoute: userId is blank.")
            return Result.failure(IllegalArgumentException("User ID cannot be blank."))
        }
        Log.d(TAG, "updateUserOnlineStatusAndRoute for $userId: isOnline=$isOnline, newOperationalStatus='$detailedOperationalStatus', location=$newLocation, routeIdPassed='$operatingRouteId', isMaster=$isPublicMasterDriver")
        return try {
            val updates = mutableMapOf<String, Any?>()
            updates["isOnline"] = isOnline
            // operationalStatus is always written, so a null argument stores null in the field
            // instead of leaving the old value.
            updates["operationalStatus"] = detailedOperationalStatus

            // The location is saved only when going online with a position. Going offline keeps
            // the last stored location and its timestamp.
            if (isOnline && newLocation != null) {
                updates["lastKnownLocation"] = newLocation
                updates["lastLocationTimestamp"] = FieldValue.serverTimestamp()
            }

            // Lógica para currentOperatingRouteId basada en el rol que pasamos
            if (isOnline) {
                // Master and non-master drivers get the same result: a non-blank route id is
                // stored, otherwise the field is deleted. The flag changes only the log text.
                if (isPublicMasterDriver) {
                    // Si es master y se le pasa una ruta, la usamos.
                    if (!operatingRouteId.isNullOrBlank()) {
                        updates["currentOperatingRouteId"] = operatingRouteId
                        Log.d(TAG, "MASTER $userId ONLINE en ruta: $operatingRouteId. Status: $detailedOperationalStatus")
                    } else {
                        // Si no se pasa ruta, lo dejamos sin ruta específica (lo borramos).
                        updates["currentOperatingRouteId"] = FieldValue.delete()
                        Log.d(TAG, "MASTER $userId ONLINE sin ruta específica. currentOperatingRouteId se borrará. Status: $detailedOperationalStatus")
                    }
                } else { // No es master (conductor normal que podría pertenecer a una ruta o ser privado)
                    if (!operatingRouteId.isNullOrBlank()) {
                        updates["currentOperatingRouteId"] = operatingRouteId
                        Log.d(TAG, "Conductor (NO-MASTER) $userId ONLINE en ruta: $operatingRouteId. Status: $detailedOperationalStatus")
                    } else {
                        updates["currentOperatingRouteId"] = FieldValue.delete()
                        Log.d(TAG, "Conductor (NO-MASTER) $userId ONLINE sin ruta operativa o es privado. currentOperatingRouteId se borrará. Status: $detailedOperationalStatus")
                    }
                }
            } else { // Si está offline, eliminar currentOperatingRouteId
                // Offline always deletes the field. For example, isOnline=false with
                // operatingRouteId "R1" still removes currentOperatingRouteId.
                updates["currentOperatingRouteId"] = FieldValue.delete()
                Log.d(TAG, "Usuario $userId OFFLINE. currentOperatingRouteId se borrará. Status: $detailedOperationalStatus")
            }

            updates["updatedAt"] = FieldValue.serverTimestamp()

            Log.d(TAG, "updateUserOnlineStatusAndRoute: Mapa final de actualizaciones para Firestore: $updates")
            // The update fails if the user document does not exist, and that exception becomes a
            // failure.
            usersCollection.document(userId).update(updates).await()
            Log.i(TAG, "updateUserOnlineStatusAndRoute: Successfully updated status for $userId. New isOnline: $isOnline, new operationalStatus: $detailedOperationalStatus")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "updateUserOnlineStatusAndRoute: Error for $userId with new operationalStatus $detailedOperationalStatus", e)
            Result.failure(e)
        }
    }

    /**
     * Only the location fields change here. isOnline, operationalStatus and the route id keep
     * their stored values.
     */
    override suspend fun updateDriverLocation(uid: String, location: GeoPoint): Result<Unit> {
        if (uid.isBlank()) {
            Log.w(TAG, "updateDriverLocation: uid is blank.")
            return Result.failure(IllegalArgumentException("User ID cannot be blank."))
        }
        return try {
            // Both timestamps are refreshed.
            val updates = mapOf(
                "lastKnownLocation" to location,
                "lastLocationTimestamp" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            usersCollection.document(uid).update(updates).await()
            Log.d(TAG, "updateDriverLocation: Successfully updated location for $uid.")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "updateDriverLocation: Error for $uid", e)
            Result.failure(e)
        }
    }

    override suspend fun updatePrivateDriverVehicleInfo(
        uid: String,
        vehiclePlate: String,
        vehicleModel: String,
        vehicleBrand: String,
        vehicleColor: String,
        vehicleYear: String
    ): Result<Unit> {
        if (uid.isBlank()) {
            Log.w(TAG, "updatePrivateDriverVehicleInfo: uid is blank.")
            return Result.failure(IllegalArgumentException("User ID cannot be blank."))
        }
        Log.d(TAG, "updatePrivateDriverVehicleInfo for $uid: Plate=$vehiclePlate, Model=$vehicleModel, Brand=$vehicleBrand, Color=$vehicleColor, Year=$vehicleYear")
        return try {
            val vehicleData = mutableMapOf<String, Any?>()
            // Locale.ROOT keeps the uppercasing the same on every device, whatever the user's
            // language setting.
            vehiclePlate?.let { vehicleData["vehiclePlate"] = it.uppercase(Locale.ROOT) }
            vehicleModel?.let { vehicleData["vehicleModel"] = it }
            vehicleBrand?.let { vehicleData["vehicleBrand"] = it }
            vehicleColor?.let { vehicleData["vehicleColor"] = it }
            vehicleYear?.let { vehicleData["vehicleYear"] = it }

            if (vehicleData.isEmpty()){
                Log.w(TAG, "updatePrivateDriverVehicleInfo: No vehicle data provided to update for $uid.")
                return Result.success(Unit)
            }
            vehicleData["updatedAt"] = FieldValue.serverTimestamp()
            usersCollection.document(uid).update(vehicleData.filterValues { it != null }).await()
            Log.d(TAG, "updatePrivateDriverVehicleInfo: Successfully updated vehicle info for $uid.")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "updatePrivateDriverVehicleInfo: Error for $uid", e)
            Result.failure(e)
        }
    }

    /**
     * Results arrive through callbacks after the query completes, not through a suspend return. A
     * blank id calls onFailure synchronously, before any query is sent.
     */
    override fun getAdministeredRouteIdForMaster(
        masterUserId: String,
        onSuccess: (String?) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        if (masterUserId.isBlank()) {
            Log.w(TAG, "getAdministeredRouteIdForMaster: masterUserId está vacío.")
            onFailure(IllegalArgumentException("Master User ID no puede estar vacío."))
            return
        }
        Log.d(TAG, "Buscando ruta administrada por MASTER: $masterUserId")

        // limit(1) returns at most one route. If several routes share this masterUid, the one
        // returned follows Firestore's default ordering by document id.
        publicTransportRoutesCollection
            .whereEqualTo("masterUid", masterUserId)
            .limit(1)
            .get()
            .addOnSuccessListener { documents ->
                if (!documents.isEmpty) {
                    val routeDocument = documents.documents[0]
                    // The document id: the route maps read the route by it, and the route's
                    // drivers operate under it (associatedRouteId, currentOperatingRouteId).
                    Log.d(TAG, "Ruta administrada por $masterUserId encontrada: ${routeDocument.id}")
                    onSuccess(routeDocument.id)

                } else {
                    Log.w(TAG, "No se encontró ruta administrada por MASTER: $masterUserId")
                    // Finding no route counts as success with null. Only query errors reach
                    // onFailure.
                    onSuccess(null)
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Error obteniendo ruta administrada por MASTER: $masterUserId", e)
                onFailure(e)
            }
    }

    /**
     * Unlike the one-shot reads, this flow stays live and emits again whenever a matching user
     * document changes, until the collector cancels.
     */
    override fun getOnlineDriversForRouteFlow(routeCode: String): Flow<Result<List<DriverMapMarkerInfo>>> {
        if (routeCode.isBlank()) {
            Log.w(TAG, "getOnlineDriversForRouteFlow: routeCode is blank.")
            return flowOf(Result.failure(IllegalArgumentException("El código de ruta no puede estar vacío.")))
        }
        Log.d(TAG, "getOnlineDriversForRouteFlow: Observando conductores ONLINE para la ruta: $routeCode")

        return callbackFlow {
            // All three equality filters must match. A driver who goes offline, or whose
            // currentOperatingRouteId is deleted or changed, drops out of the next snapshot.
            val listenerRegistration = usersCollection
                .whereEqualTo("role", "PUBLIC_DRIVER")
                .whereEqualTo("currentOperatingRouteId", routeCode)
                .whereEqualTo("isOnline", true)
                .addSnapshotListener { snapshots, error ->
                    if (error != null) {
                        Log.w(TAG, "getOnlineDriversForRouteFlow: Escucha fallida para la ruta $routeCode.", error)
                        // The failure Result is sent first. close(error) then ends the flow with
                        // that exception, so the collector receives both the failure and the
                        // thrown error.
                        trySend(Result.failure(error))
                        close(error)
                        return@addSnapshotListener
                    }

                    // Each snapshot rebuilds the full list from scratch. Every emission replaces
                    // the previous one rather than adding to it.
                    val onlineDrivers = mutableListOf<DriverMapMarkerInfo>()
                    snapshots?.documents?.forEach { driverDoc ->
                        try {
                            // Conversion runs per document inside try, so one malformed document
                            // is logged and skipped while the rest still appear.
                            val profile = driverDoc.toObject(UserProfile::class.java)
                            // Asegurarse de que el perfil no es nulo y tiene ubicación
                            if (profile?.lastKnownLocation != null) {
                                onlineDrivers.add(
                                    DriverMapMarkerInfo(
                                        driverId = driverDoc.id,
                                        position = LatLng(profile.lastKnownLocation.latitude, profile.lastKnownLocation.longitude),
                                        identifier = profile.vehiclePlate ?: "Bus ${driverDoc.id.takeLast(4)}", // Fallback para plate
                                        vehicleType = "PUBLIC_DRIVER"
                                    )
                                )
                            } else {
                                Log.w(TAG, "getOnlineDriversForRouteFlow: Conductor ${driverDoc.id} en ruta $routeCode pero sin perfil completo o ubicación. Profile: $profile")
                            }
                        } catch (convEx: Exception) {
                            Log.e(TAG, "Error al convertir documento ${driverDoc.id} a UserProfile para $routeCode", convEx)
                        }
                    }
                    Log.d(TAG, "getOnlineDriversForRouteFlow: Encontrados ${onlineDrivers.size} conductores ONLINE para $routeCode")
                    // The result of trySend is ignored, so an emission the channel cannot accept
                    // is lost.
                    trySend(Result.success(onlineDrivers))
                }

            // awaitClose keeps the producer running until the collector cancels. Removing the
            // registration then stops Firestore from calling the listener.
            awaitClose {
                Log.d(TAG, "getOnlineDriversForRouteFlow: Cerrando listener para la ruta $routeCode")
                listenerRegistration.remove()
            }
        }
    }
}
