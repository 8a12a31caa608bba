package el.colector.model

import android.util.Log
import kotlin.text.equals

// --- DriverStatus como Enum ---
enum class DriverStatus {
    ONLINE,
    OFFLINE,
    GOING_TO_PICKUP,
    ON_TRIP,
    UNKNOWN,
    LOADING,
    REQUEST_RECEIVED,//Indicar que recibio una solicitud, antes de aceptarla
    ERROR,
    // Estados para viajes privados
    AWAITING_PRIVATE_RIDE,      // Conectado y esperando una oferta de viaje privado
    PRIVATE_RIDE_ACCEPTED,      // Ha aceptado una oferta de viaje privado, pero aún no ha confirmado el inicio
    ON_PRIVATE_RIDE,            // Atendiendo un viaje privado
    COMPLETING_PRIVATE_RIDE_SURVEY; // En proceso de completar la encuesta de un viaje privado

    /**
     * fromString matches this name ignoring case, so the two round-trip.
     */
    fun toStringForFirestore(): String {
        return this.name
    }

    /**
     * LOADING counts as online; only OFFLINE, UNKNOWN and ERROR give false. The when has no else,
     * so a new constant must be placed here to compile.
     */
    fun toIsOnlineBoolean(): Boolean {
        return when (this) {
            ONLINE, GOING_TO_PICKUP, ON_TRIP, REQUEST_RECEIVED,
            AWAITING_PRIVATE_RIDE, PRIVATE_RIDE_ACCEPTED, ON_PRIVATE_RIDE,
            COMPLETING_PRIVATE_RIDE_SURVEY, LOADING -> true

            OFFLINE, UNKNOWN, ERROR -> false
        }
    }

    companion object {
        /**
         * This does not reverse toIsOnlineBoolean, because every online state comes back as
         * ONLINE.
         */
        fun fromBoolean(isOnline: Boolean?): DriverStatus {
            return when (isOnline) {
                true -> ONLINE
                false -> OFFLINE
                null -> OFFLINE // Interpretar null como OFFLINE
            }
        }

        fun fromString(statusString: String?): DriverStatus {
            // Null, blank and unmatched strings all yield UNKNOWN; only non-blank unmatched ones
            // are logged.
            return entries.find { it.name.equals(statusString, ignoreCase = true) }
                ?: if (!statusString.isNullOrBlank()) {
                Log.w("DriverStatusEnum", "Unknown DriverStatus string: '$statusString', defaulting to UNKNOWN.")
                UNKNOWN
            } else {
                UNKNOWN // Default para strings nulos o vacíos
            }
        }
    }
}
