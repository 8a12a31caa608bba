/*
 * Maps a user document in Firestore to a Kotlin object and back, with one constructor parameter
 * per stored field. Each getter carries an explicit PropertyName, so the stored keys match the
 * Kotlin names; without it, Boolean getters such as isOnline and isApprovedByAdmin would be stored
 * under names with the "is" prefix removed. Every parameter has a default, so Kotlin generates the
 * no-argument constructor that Firestore's toObject needs, and IgnoreExtraProperties lets
 * documents with unknown keys load without warnings. Because createdAt and updatedAt default to
 * Timestamp.now(), a document missing those keys loads with the time of reading. The lowercase
 * fields are stored separately and are not derived from name, city or state here.
 */
package el.colector.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Representa el perfil de un usuario en la aplicación El Colector.
 */
@IgnoreExtraProperties
data class UserProfile(
    @get:PropertyName("uid") val uid: String = "",
    @get:PropertyName("email") val email: String = "",
    @get:PropertyName("role") val role: String = "PASSENGER",
    @get:PropertyName("name") val name: String? = null,
    @get:PropertyName("name_lowercase") val name_lowercase: String? = null,
    @get:PropertyName("profileImageUrl") val profileImageUrl: String? = null,
    @get:PropertyName("phoneNumber") val phoneNumber: String? = null,
    @get:PropertyName("bio") val bio: String? = null,
    @get:PropertyName("identityCardUri") val identityCardUri: String? = null,
    @get:PropertyName("city") val city: String? = null,
    @get:PropertyName("city_lowercase") val city_lowercase: String? = null,
    @get:PropertyName("state") val state: String? = null,
    @get:PropertyName("state_lowercase") val state_lowercase: String? = null,
    @get:PropertyName("isOnline") val isOnline: Boolean = false,
    @get:PropertyName("operationalStatus") val operationalStatus: String = "OFFLINE",
    @get:PropertyName("lastKnownLocation") val lastKnownLocation: GeoPoint? = null,
    @get:PropertyName("lastLocationTimestamp") val lastLocationTimestamp: Timestamp? = null,
    @get:PropertyName("isApprovedByAdmin") val isApprovedByAdmin: Boolean = false,
    @get:PropertyName("averageRating") val averageRating: Double = 0.0,
    @get:PropertyName("totalRatings") val totalRatings: Int = 0,
    @get:PropertyName("vehicleBrand") val vehicleBrand: String? = null,
    @get:PropertyName("vehicleModel") val vehicleModel: String? = null,
    @get:PropertyName("vehiclePlate") val vehiclePlate: String? = null,
    @get:PropertyName("vehicleColor") val vehicleColor: String? = null,
    @get:PropertyName("vehicleYear") val vehicleYear: String? = null,
    @get:PropertyName("driverType") val driverType: String? = null,
    @get:PropertyName("privateVehicleType") val privateVehicleType: String? = null, // para PRIVATE_DRIVER
    @get:PropertyName("publicDriverSubRole") val publicDriverSubRole: String? = null,
    @get:PropertyName("associatedRouteId") val associatedRouteId: String? = null,
    @get:PropertyName("currentOperatingRouteId") val currentOperatingRouteId: String? = null,
    @get:PropertyName("createdAt") val createdAt: Timestamp? = Timestamp.now(),
    @get:PropertyName("updatedAt") val updatedAt: Timestamp? = Timestamp.now(),

    @get:PropertyName("nombreCompleto") val nombreCompleto: String? = null,
    @get:PropertyName("nombreUsuario") val nombreUsuario: String? = null,
    @get:PropertyName("userId") val userId: String? = null,
    @get:PropertyName("telefono") val telefono: String? = null,
    @get:PropertyName("numeroCedula") val numeroCedula: String? = null,
    @get:PropertyName("statusDetail") val statusDetail: String? = null,
    @get:PropertyName("zona") val zona: String? = null,
    @get:PropertyName("ciudad") val ciudad: String? = null,

    @get:PropertyName("profileUpdatedAt") val profileUpdatedAt: Timestamp? = null,
    @get:PropertyName("profileComplete") val profileComplete: Boolean? = null,
    @get:PropertyName("userTypeSelectionComplete") val userTypeSelectionComplete: Boolean? = null,
    @get:PropertyName("termsAccepted") val termsAccepted: Boolean? = null,
    @get:PropertyName("hasCompletedInitialLocationSetup") val hasCompletedInitialLocationSetup: Boolean? = null
) {
    // Campo calculado, no se escribe en Firestore
    @get:Exclude
    val effectiveVehicleType: String?
        get() = if (role == "PRIVATE_DRIVER") {
            // Only an exact, case-sensitive role of "PRIVATE_DRIVER" reaches this branch, and the
            // value passes through unchanged, so it can still be null. For example, role
            // "PRIVATE_DRIVER" with privateVehicleType "MOTO" yields "MOTO".
            privateVehicleType
        } else {
            // Every other role, including the default "PASSENGER", yields null even when
            // privateVehicleType is set. A null result therefore does not show whether the role or
            // the stored type caused it.
            null
        }
}
