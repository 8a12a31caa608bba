/*
 * Holds one route stop as read from Firestore. Getters excluded from mapping expose its GeoPoint
 * as separate coordinates or as a LatLng.
 */
package el.colector.data.repository.dto

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.PropertyName

/**
 * The stored fields stopIdentifier and sequence fill id and order. Every field is nullable, so a
 * stop may lack any of them.
 */
data class StopDTO(
    @get:PropertyName("name") @set:PropertyName("name")
    var name: String? = null,

    @get:PropertyName("location") @set:PropertyName("location")
    var location: GeoPoint? = null,

    @get:PropertyName("stopIdentifier") @set:PropertyName("stopIdentifier") // Campo de Firestore "stopIdentifier"
    var id: String? = null,

    @get:PropertyName("sequence") @set:PropertyName("sequence")       // Campo de Firestore "sequence"
    var order: Long? = null
) {
    @get:Exclude
    val latitude: Double?
        get() = location?.latitude

    @get:Exclude
    val longitude: Double?
        get() = location?.longitude

    @Exclude
    fun toLatLng(): LatLng? {
        // Yields null when location is null, so a stop without a location produces no map point.
        return location?.let { LatLng(it.latitude, it.longitude) }
    }
}
