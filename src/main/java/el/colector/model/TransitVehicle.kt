/*
 * Vehicle record; name, type and icon url all default to null.
 */
package el.colector.model

data class TransitVehicle(
    val name: String? = null, val type: String? = null, val iconUrl: String? = null
)
