/*
 * Answers PublicTransportRepository calls from the lists and flags passed to its constructor, with
 * no storage behind it. Every method checks simulateError first and returns a Result.Error when it
 * is set. Otherwise, the route reads return the given list, keyword search filters that list, and
 * the detail lookup checks the list before the single detail route. The three driver methods
 * change nothing; they log and report success. Nothing changes after construction, so calls can
 * come in any order and repeat with the same outcome.
 */
package el.colector.ui.publictransport

import android.util.Log
import com.google.firebase.firestore.GeoPoint
import el.colector.data.repository.PublicTransportRepository
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.util.Result

/**
 * simulateError overrides all supplied data. Every error message except the detail lookup's
 * includes customErrorMessage; the detail error names the route id instead.
 */
internal class FakePreviewPublicTransportRepository(
    private val mockRoutesToReturn: List<PublicTransportRouteDTO> = emptyList(),
    private val mockRouteDetailToReturn: PublicTransportRouteDTO? = null, // Para una ruta específica si se pide detalle
    private val simulateError: Boolean = false,
    private val customErrorMessage: String = "Error simulado en preview"
) : PublicTransportRepository {
    override suspend fun getAllPublicRoutes(): Result<List<PublicTransportRouteDTO>> {
        return if (simulateError) Result.Error(Exception(customErrorMessage))
        else Result.Success(mockRoutesToReturn)
    }

    override suspend fun getPublicRoutes(keyword: String?): Result<List<PublicTransportRouteDTO>> {
        return if (simulateError) {
            Result.Error(Exception(customErrorMessage))
        } else {
            // A null, empty or whitespace-only keyword returns the whole list unfiltered.
            if (keyword.isNullOrBlank()) {
                Result.Success(mockRoutesToReturn)
            } else {
                // Matching is a case-insensitive substring test on the name or on any keyword, and
                // a null keywords list counts as no match. For example, "cent" matches the name
                // "Centro" or the keyword "centro".
                val filtered = mockRoutesToReturn.filter { route ->
                    route.name.contains(keyword, ignoreCase = true) ||
                            (route.keywords?.any { kw -> kw.contains(keyword, ignoreCase = true) } == true)
                }
                Result.Success(filtered)
            }
        }
    }

    override suspend fun getPublicTransportRouteDetails(routeId: String): Result<PublicTransportRouteDTO?> { // Devuelve PublicTransportRouteDTO?
        if (simulateError) {
            return Result.Error(Exception("Error simulado obteniendo detalles de la ruta ID: $routeId"))
        }
        // Lógica para devolver una ruta específica si el ID coincide con la esperada por un preview
        mockRoutesToReturn.find { it.id == routeId }?.let {
            return Result.Success(it)
        }
        // The detail route is used only when its own id equals routeId, and a match in the list
        // takes precedence.
        mockRouteDetailToReturn?.takeIf { it.id == routeId }?.let {
            return Result.Success(it)
        }

        // Si el mockRouteDetailToReturn está pre-seteado y el ID es uno genérico para ese preview
        if (mockRouteDetailToReturn != null && routeId == "id_especifico_para_detalle_mock_general") {
             // This line is reached only when the detail route's own id did not match, so it is
             // returned under the fixed id even though its id differs.
             return Result.Success(mockRouteDetailToReturn)
        }

        // Si no se encuentra, se devuelve éxito sin ruta
        return Result.Success(null)
    }

    // --- SIMULACIÓN DE FUNCIONES DE CONDUCTOR EN RUTA ---
    override suspend fun addActiveDriverToRoute(
        routeId: String,
        driverId: String,
        initialLocation: GeoPoint?
    ): Result<Unit> {
        // initialLocation may be null; it is only logged, and no driver is recorded anywhere.
        return if (simulateError) {
            Log.d("FakeRepo", "Simulando error al añadir conductor $driverId a ruta $routeId")
            Result.Error(Exception("Error simulado al añadir conductor a la ruta: $customErrorMessage"))
        } else {
            Log.d("FakeRepo", "Llamada simulada a addActiveDriverToRoute: routeId=$routeId, driverId=$driverId, location=$initialLocation")
            Result.Success(Unit)
        }
    }

    /**
     * The location is not kept, so later reads never reflect it.
     */
    override suspend fun updateActiveDriverLocationOnRoute(
        routeId: String,
        driverId: String,
        newLocation: GeoPoint
    ): Result<Unit> {
        return if (simulateError) {
            Log.d("FakeRepo", "Simulando error al actualizar ubicación de conductor $driverId en ruta $routeId")
            Result.Error(Exception("Error simulado al actualizar ubicación: $customErrorMessage"))
        } else {
            Log.d("FakeRepo", "Llamada simulada a updateActiveDriverLocationOnRoute: routeId=$routeId, driverId=$driverId, newLocation=$newLocation")
            Result.Success(Unit)
        }
    }

    /**
     * Success is reported even if the driver was never added, because no membership is tracked.
     */
    override suspend fun removeActiveDriverFromRoute(
        routeId: String,
        driverId: String
    ): Result<Unit> {
        return if (simulateError) {
            Log.d("FakeRepo", "Simulando error al remover conductor $driverId de ruta $routeId")
            Result.Error(Exception("Error simulado al remover conductor de la ruta: $customErrorMessage"))
        } else {
            Log.d("FakeRepo", "Llamada simulada a removeActiveDriverFromRoute: routeId=$routeId, driverId=$driverId")
            Result.Success(Unit)
        }
    }
}
