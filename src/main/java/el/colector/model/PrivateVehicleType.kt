/*
 * Lists private vehicle kinds with Spanish display labels and turns free text into one of them,
 * returning NONE for null, blank or unrecognized input.
 */
package el.colector.model

enum class PrivateVehicleType(val displayName: String) {
    CAR("Carro"),
    MOTORCYCLE("Moto"),
    NONE("No Especificado");

    companion object {
        fun fromString(value: String?): PrivateVehicleType {
            return if (value.isNullOrBlank()) {
                NONE
            } else {
                // Matches either the enum name or the label, ignoring case, so both "moto" and
                // "MOTORCYCLE" give MOTORCYCLE.
                values().find {
                    it.name.equals(value, ignoreCase = true) || it.displayName.equals(value, ignoreCase = true)
                } ?: NONE // Fallback for unrecognized values
            }
        }
    }
}
