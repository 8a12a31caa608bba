package el.colector.ui.main

import com.google.android.gms.maps.model.LatLng

/**
 * Sealed, so a when over results must handle both driver and bus route cases without an else
 * branch.
 */
sealed interface MapSearchResult {
    data class DriverLocation(
        val driverId: String,
        val driverName: String,
        val location: LatLng,
        val vehicleType: VehicleType
    ) : MapSearchResult

    // Representa los puntos que definen la ruta
    data class BusRoute(
        val id: String,
        val name: String,
        val routePoints: List<LatLng>,
        // Lista de buses activos en esta ruta
        val activeBusesOnRoute: List<ActiveBusLocation> = emptyList()
    ) : MapSearchResult
}
