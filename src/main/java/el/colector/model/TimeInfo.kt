/*
 * Time record whose text, zone and numeric value all default to null.
 */
package el.colector.model

data class TimeInfo(
    val text: String? = null,
    val timeZone: String? = null,
    val value: Long? = null
)
