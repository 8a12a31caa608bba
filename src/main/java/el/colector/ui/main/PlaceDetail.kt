package el.colector.ui.main

import com.google.android.gms.maps.model.LatLng

/**
 * Only id is required; latLng is null when the source lacks coordinates.
 */
data class PlaceDetail(
    val id: String,
    val placeId: String? = null,
    val name: String?,           // Nombre principal del lugar (ej. "Parque Central") o nombre de la vía.
    val address: String?,        // Dirección completa formateada.
    val latLng: LatLng?,
    val imageUrl: String? = null
) {
    /**
     * A point picked on the map: its placeId also serves as id.
     */
    constructor(placeId: String, name: String, address: String, coordinates: LatLng) :
        this(id = placeId, placeId = placeId, name = name, address = address, latLng = coordinates)
}
