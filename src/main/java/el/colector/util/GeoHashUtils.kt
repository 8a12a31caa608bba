package el.colector.util

import com.firebase.geofire.core.GeoHash

/**
 * Geohashes for the Firestore fields that ride requests and drivers are matched on.
 */
object GeoHashUtils {
    fun encode(latitude: Double, longitude: Double, precision: Int): String =
        GeoHash(latitude, longitude, precision).geoHashString
}
