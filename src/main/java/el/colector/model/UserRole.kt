/*
 * Parses raw role strings into roles and tells driver roles apart. fromString trims and uppercases
 * input, maps aliases, and logs the nonblank strings it cannot map.
 */
package el.colector.model

import android.util.Log

enum class UserRole {
    PASSENGER,
    PUBLIC_DRIVER,
    PRIVATE_DRIVER,
    ADMIN,
    MASTER,
    UNKNOWN;

    val isDriver: Boolean
        get() = this == PUBLIC_DRIVER || this == PRIVATE_DRIVER || this == MASTER

    companion object {
        private const val TAG = "UserRoleEnum"

        fun fromString(roleString: String?): UserRole {
            // Normalising first lets " public_driver " match PUBLIC_DRIVER; null input stays null
            // and falls to else.
            val processedRole = roleString?.trim()?.uppercase()
            return when (processedRole) {
                "MASTER" -> MASTER
                "PUBLIC_DRIVER" -> PUBLIC_DRIVER
                "PRIVATE_DRIVER" -> PRIVATE_DRIVER
                "ADMIN" -> ADMIN
                "PASSENGER" -> PASSENGER
                "NONE" -> {
                    Log.i(TAG, "Mapping 'NONE' (from '$roleString') to UNKNOWN")
                    UNKNOWN
                }

                "CONDUCTOR" -> { // "CONDUCTOR" se trata como PUBLIC_DRIVER
                    Log.i(TAG, "Mapping 'CONDUCTOR' (from '$roleString') to PUBLIC_DRIVER")
                    PUBLIC_DRIVER
                }

                else -> {
                    // This checks the raw string, so null or "   " returns UNKNOWN without
                    // logging, while "xyz" logs a warning.
                    if (roleString.isNullOrBlank()) {
                        // Un valor vacío o nulo pasa a UNKNOWN sin aviso
                    } else {
                        Log.w(
                            TAG,
                            "Unknown role string: '$processedRole' (original: '$roleString'), defaulting to UNKNOWN."
                        )
                    }
                    UNKNOWN
                }
            }
        }
    }
}
