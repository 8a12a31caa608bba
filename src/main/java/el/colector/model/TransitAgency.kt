/*
 * Agency contact record; name, phone and url all default to null.
 */
package el.colector.model

data class TransitAgency(
    val name: String? = null, val phone: String? = null, val url: String? = null
)
