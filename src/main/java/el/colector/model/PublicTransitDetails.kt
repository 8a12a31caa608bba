/*
 * Groups transit step details (stops, times, headsign, headway, stop count and line), each
 * optional and defaulting to null.
 */
package el.colector.model

data class PublicTransitDetails(
    val arrivalStop: TransitStopInfo? = null,
    val departureStop: TransitStopInfo? = null,
    val arrivalTime: TimeInfo? = null,
    val departureTime: TimeInfo? = null,
    val headsign: String? = null,
    val headway: Long? = null,
    val numStops: Int? = null,
    val line: TransitLine? = null
)
