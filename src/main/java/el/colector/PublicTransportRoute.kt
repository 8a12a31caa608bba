/*
 * Holds one public transport route: its id, name, type, colour as a hex string, a path of LatLng
 * points, and its stops. Every field has a default.
 */
package el.colector

import com.google.android.gms.maps.model.LatLng

data class PublicTransportRoute(
    val id: String = "",
    val routeName: String = "Nombre de Ruta Desconocido",
    val routeType: String = "Desconocido",
    val colorHex: String = "#FF0000",
    val path: List<LatLng> = emptyList(),
    val stops: List<StopInfo> = emptyList()
)
