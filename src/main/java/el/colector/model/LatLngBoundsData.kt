/*
 * Holds a northeast/southwest GeoPoint pair; the defaults give Firestore the no-argument
 * constructor it needs to build the object.
 */
package el.colector.model

import com.google.firebase.firestore.GeoPoint

data class LatLngBoundsData(
    val northeast: GeoPoint = GeoPoint(0.0, 0.0),
    val southwest: GeoPoint = GeoPoint(0.0, 0.0)
)
