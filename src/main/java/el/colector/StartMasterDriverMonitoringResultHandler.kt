/*
 * Applies one driver-fetch result to the view model's master-map state, but only while routeCode
 * is still the route being monitored. Results for any other route are logged and dropped. A
 * Success replaces the driver list and clears the error, and an Error empties the list and sets a
 * message.
 */
package el.colector

import android.util.Log

import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.util.Result

class StartMasterDriverMonitoringResultHandler(
    private val viewModel: MainViewModel,
    private val routeCode: String
) {
    suspend fun handle(result: Result<List<DriverMapMarkerInfo>>) {
        if (result is Result.Success) {
            val drivers = result.data
            // The route is compared when the result is handled, not when it was requested, so a
            // list for a route that monitoring has since left cannot overwrite the current route's
            // drivers.
            if (viewModel._routeCodeMasterIsMonitoring.value == routeCode) {
                Log.d(
                    "MainViewModel",
                    "startMasterDriverMonitoring: Recibidos ${drivers.size} conductores ONLINE para ruta activa $routeCode: $drivers"
                )
                viewModel._monitoredDriversForMasterMap.value = drivers
                viewModel._masterMonitoringError.value = null
            } else {
                Log.d(
                    "MainViewModel",
                    "startMasterDriverMonitoring: Recibidos ${drivers.size} conductores para ruta INACTIVA $routeCode (activa es ${viewModel._routeCodeMasterIsMonitoring.value}). Descartando."
                )
            }
        } else if (result is Result.Error) {
            val exception = result.exception
            Log.e(
                "MainViewModel",
                "startMasterDriverMonitoring: Fallo (Result.Error) al obtener conductores ONLINE para ruta $routeCode",
                exception
            )
            if (viewModel._routeCodeMasterIsMonitoring.value == routeCode) {
                viewModel._monitoredDriversForMasterMap.value = emptyList()
                // Uses "Desconocido" when the exception has no localized message.
                viewModel._masterMonitoringError
                    .value =
                    "No se pudieron cargar los conductores: ${exception.localizedMessage ?: "Desconocido"}"
            }
        } else {
            Log.d(
                "MainViewModel",
                "startMasterDriverMonitoring: Resultado no fue ni Success ni Error."
            )
        }
    }
}
