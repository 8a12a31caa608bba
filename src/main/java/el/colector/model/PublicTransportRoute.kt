/*
 * Holds one whole route: summary, totals, fare, bounds, overview polyline string and its legs,
 * which nest their own steps. Every field has a default.
 */
package el.colector.model

data class PublicTransportRoute(
    val id: String = "",
    val summary: String? = null,
    val duration: ValueText? = null,
    val distance: ValueText? = null,
    val fare: Fare? = null,
    val bounds: LatLngBoundsData? = null,
    val overviewPolyline: String = "",
    val legs: List<PublicTransportLeg> = emptyList(),
    val warnings: List<String>? = null
)
