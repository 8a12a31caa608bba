/*
 * Holds one leg of a route: its timing, addresses, endpoint coordinates and ordered steps. Every
 * property has a default, so a no-argument constructor exists.
 */
package el.colector.model

import com.google.firebase.firestore.GeoPoint

data class PublicTransportLeg(
    val id: String = "",
    val duration: ValueText? = null,
    val distance: ValueText? = null,
    val startAddress: String? = null,
    val endAddress: String? = null,
    val startLocation: GeoPoint = GeoPoint(0.0, 0.0),
    val endLocation: GeoPoint = GeoPoint(0.0, 0.0),
    val steps: List<PublicTransportStep> = emptyList()
)
