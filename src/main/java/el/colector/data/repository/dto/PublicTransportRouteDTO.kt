/*
 * Maps a Firestore route document to a Kotlin object and converts its stored path for map use. The
 * defaults give the class the no-argument constructor the mapper needs, and the property-name
 * annotations bind Kotlin names to stored field names. Excluded getters turn the GeoPoint path
 * into LatLng points or into an encoded polyline, which is cached after the first encoding.
 */
package el.colector.data.repository.dto

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.PropertyName
import com.google.maps.android.PolyUtil

/**
 * For example, the stored field "codigoRuta" fills code and "statusRuta" fills status. When the
 * stored document has no color, color stays "#FFFFFF".
 */
data class PublicTransportRouteDTO(
    var id: String = "",

    @get:PropertyName("routeName") @set:PropertyName("routeName")
    var name: String = "",

    @get:PropertyName("codigoRuta") @set:PropertyName("codigoRuta")
    var code: String? = null,

    var nameLowercase: String? = null,

    val description: String? = null,

    @get:PropertyName("colorHex") @set:PropertyName("colorHex")
    var color: String? = "#FFFFFF",

    val stops: List<StopDTO> = emptyList(),

    @get:PropertyName("creationDate") @set:PropertyName("creationDate")
    var creationDate: Timestamp? = null,

    @get:PropertyName("masterUid") @set:PropertyName("masterUid")
    var masterUid: String? = null,

    @get:PropertyName("organizationName") @set:PropertyName("organizationName")
    var organizationName: String? = null,

    val rif: String? = null,

    @get:PropertyName("statusRuta") @set:PropertyName("statusRuta")
    var status: String? = null,

    val keywords: List<String>? = null,

    @get:PropertyName("routeType") @set:PropertyName("routeType")
    var routeType: String? = null,

    @get:PropertyName("geometry") @set:PropertyName("geometry")
    var geoPointPath: List<GeoPoint> = emptyList(),

    // Caché de la polilínea codificada generada a partir de geoPointPath.
    @Transient
    var overviewPolylineString: String? = null,

    var agencyId: String? = null,
    var shortName: String? = null,
    var textColor: String? = null
) {
    // --- Funciones de conversión de tipo ---

    @get:Exclude
    val pathAsLatLng: List<LatLng>
        get() {
        // A new list is built on every access, with one LatLng for each GeoPoint in the same
        // order.
        return geoPointPath.map { LatLng(it.latitude, it.longitude) }
    }

    /**
     * Returns the cached string when it is set. Otherwise it encodes the path once and stores the
     * result, so later calls skip PolyUtil.encode. An empty path yields null, and nothing is
     * cached.
     */
    @get:Exclude
    val encodedPolyline: String?
        get() {
        if (overviewPolylineString != null) {
            return overviewPolylineString
        }
        if (geoPointPath.isNotEmpty()) {
            val latLngPath = pathAsLatLng
            overviewPolylineString = PolyUtil.encode(latLngPath)
            return overviewPolylineString
        }
        return null
    }
}
