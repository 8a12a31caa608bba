/*
 * Converts points between Firestore GeoPoint and Maps LatLng by copying latitude and longitude,
 * and decodes encoded polylines into LatLng lists, giving an empty list for null or empty input.
 */
package el.colector.util

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.GeoPoint
import com.google.maps.android.PolyUtil

fun GeoPoint.toLatLng(): LatLng {
    return LatLng(latitude, longitude)
}

fun LatLng.toGeoPoint(): GeoPoint {
    return GeoPoint(latitude, longitude)
}

fun decodePolyline(encodedPolyline: String?): List<LatLng> {
    if (encodedPolyline.isNullOrEmpty()) return emptyList()
    return PolyUtil.decode(encodedPolyline)
}
