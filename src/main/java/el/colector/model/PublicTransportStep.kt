/*
 * Holds one step of a leg, with its travel mode, timing, endpoints, instructions, polyline and
 * optional transit details. When a value isn't supplied, the travel mode defaults to UNKNOWN and
 * the coordinates default to (0, 0).
 */
package el.colector.model

import com.google.firebase.firestore.GeoPoint

data class PublicTransportStep(
    val id: String = "",
    val travelMode: TravelMode = TravelMode.UNKNOWN,
    val duration: ValueText? = null,
    val distance: ValueText? = null,
    val startLocation: GeoPoint = GeoPoint(0.0, 0.0),
    val endLocation: GeoPoint = GeoPoint(0.0, 0.0),
    val htmlInstructions: String? = null,
    val polyline: String = "",
    val transitDetails: PublicTransitDetails? = null
)
