/*
 * Trip states, each paired with a lowercase string that fromValue matches to parse input.
 */
package el.colector.model

// Enum para los estados del viaje
enum class TripStatus(val value: String) {
    PENDING_ACCEPTANCE("pending_acceptance"),
    ACCEPTED("accepted"),
    DRIVER_ARRIVED("driver_arrived"),
    ONGOING("ongoing"),
    COMPLETED("completed"),
    CANCELLED_PASSENGER("cancelled_passenger"),
    CANCELLED_DRIVER("cancelled_driver"),
    UNKNOWN("unknown");                    // Para valores no reconocidos

    companion object {
        fun fromValue(value: String?): TripStatus {
            // The match ignores case, so "ONGOING" gives ONGOING; null or unmatched strings give
            // UNKNOWN.
            return entries.find { it.value.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
