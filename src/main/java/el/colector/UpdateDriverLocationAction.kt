/*
 * Writes a driver's live position into driver_live_locations, merged into the document keyed by
 * the user ID. It then records the same point as the last known location in the user's own
 * document. The role decides the extra fields: private drivers get a vehicle type worked out from
 * the profile plus a geohash, and public drivers get an operating route ID. Any exception is
 * logged and not rethrown.
 */
package el.colector

import android.util.Log

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions

import el.colector.model.UserRole
import el.colector.ui.main.MainMapUiState
import el.colector.util.GeoHashUtils

import kotlinx.coroutines.tasks.await

class UpdateDriverLocationAction(
    private val latitude: Double,
    private val longitude: Double,
    private val userId: String,
    private val userRole: UserRole,
    private val driverTypeFromProfile: String?,
    private val currentState: MainMapUiState,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        try {
            val geoPoint = GeoPoint(latitude, longitude)
            // The same server-timestamp marker is used in both writes, and Firestore replaces it
            // with server time when each write is applied.
            val nowTimestamp = FieldValue.serverTimestamp()
            
            val liveLocationData = mutableMapOf<String, Any>(
                "location" to geoPoint,
                "lastUpdate" to nowTimestamp,
                "isOnline" to true,
                "userId" to userId
            )

            if (userRole == UserRole.PRIVATE_DRIVER) {
                liveLocationData["role"] = "PRIVATE_DRIVER"
                
                Log.e("MainViewModel", "DIAGNÓSTICO DE TIPO: El valor de 'driverTypeFromProfile' es: '$driverTypeFromProfile'")

                // The vehicle type is chosen in this order. A profile value of PRIVATE, in any
                // case, defers to the user's effectiveVehicleType, which is treated as CAR when
                // absent. Otherwise the profile text itself decides: anything containing moto or
                // motorcycle, case-insensitively, becomes MOTORCYCLE, and everything else, null
                // included, becomes CAR. For example, null gives CAR, "Moto125" gives MOTORCYCLE,
                // and "private" with effectiveVehicleType "Sedan" gives CAR.
                var finalDriverType = "MOTORCYCLE"

                if (driverTypeFromProfile?.equals("PRIVATE", ignoreCase = true) == true) {
                    val specificType = currentState.currentUser?.effectiveVehicleType ?: "CAR"
                    Log.e("MainViewModel", "SUB-DIAGNÓSTICO: Es PRIVATE. Buscando en effectiveVehicleType: '$specificType'")
                    if (specificType.contains("moto", ignoreCase = true) || specificType.contains("MOTORCYCLE", ignoreCase = true)) {
                        finalDriverType = "MOTORCYCLE"
                    } else {
                        finalDriverType = "CAR"
                    }
                } else if (driverTypeFromProfile?.contains("moto", ignoreCase = true) == true || 
                           driverTypeFromProfile?.contains("motorcycle", ignoreCase = true) == true) {
                    finalDriverType = "MOTORCYCLE"
                } else {
                    finalDriverType = "CAR"
                }

                liveLocationData["driverType"] = finalDriverType
                liveLocationData["vehicleType"] = finalDriverType
                // Geohash with 5 characters, the cell the passenger's map finds private drivers by;
                // only private drivers get one.
                val geohash = GeoHashUtils.encode(latitude, longitude, 5)
                liveLocationData["geohash"] = geohash
                // Set to an empty string so that, under the merge, a route left over from an
                // earlier public write does not stay in the document.
                liveLocationData["currentOperatingRouteId"] = ""

                Log.d("MainViewModel", "[LIVE_UPDATE] Privado ($finalDriverType) - Geohash: $geohash")
            } else {
                liveLocationData["role"] = "PUBLIC_DRIVER"
                // The operating route is tried first, then the associated route, and a null or
                // blank value from both falls through to the fixed fallback ID.
                var routeId = currentState.currentOperatingRouteId ?: currentState.associatedRouteId ?: ""
                if (routeId.isBlank()) {
                    routeId = "RUTA105"
                }
                liveLocationData["currentOperatingRouteId"] = routeId
                liveLocationData["driverType"] = "PUBLIC_DRIVER"
                liveLocationData["vehicleType"] = "PUBLIC_DRIVER"
                Log.d("MainViewModel", "[LIVE_UPDATE] Público - Ruta: $routeId")
            }

            viewModel.firestore.collection("driver_live_locations")
                .document(userId)
                .set(liveLocationData, SetOptions.merge())
                .await()
                
            // Update lastKnownLocation in user document too
            viewModel.firestore.collection("users").document(userId).update(
                mapOf(
                    "lastKnownLocation" to geoPoint,
                    "lastLocationTimestamp" to nowTimestamp
                )
            )
        } catch (e: Exception) {
            Log.e("MainViewModel", "ERROR CRÍTICO actualizando ubicación del conductor ($userId)", e)
        }
    }
}
