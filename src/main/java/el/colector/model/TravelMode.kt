/*
 * Enum of travel modes, with UNKNOWN alongside driving, walking, bicycling and transit.
 */
package el.colector.model

enum class TravelMode {
    DRIVING, WALKING, BICYCLING, TRANSIT, UNKNOWN
}
