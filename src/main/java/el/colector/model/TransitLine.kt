/*
 * Transit line record; every field, including the agency list and vehicle, defaults to null.
 */
package el.colector.model

data class TransitLine(
    val name: String? = null,
    val shortName: String? = null,
    val color: String? = null,
    val agencies: List<TransitAgency>? = null,
    val vehicle: TransitVehicle? = null
)
