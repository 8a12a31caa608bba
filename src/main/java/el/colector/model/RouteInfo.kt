/*
 * Immutable route record: id and name are required, all other fields nullable.
 */
package el.colector.model

data class RouteInfo(
    val id: String,
    val name: String,
    val code: String?,
    val masterRif: String? = null,
    val colorHex: String? = null
)
