package el.colector

import android.util.Log

// Maneja una excepción del Flow de conductores monitoreados antes de emitir un Result
fun handleMasterMonitoringError(viewModel: MainViewModel, routeCode: String, e: Throwable) {
    Log.e("MainViewModel", "startMasterDriverMonitoring: Excepción en el Flow ANTES de emitir Result para ruta $routeCode", e)
    // This only applies when the failing route is still the monitored one, so an error from an
    // older route's flow cannot clear the current map.
    if (viewModel._routeCodeMasterIsMonitoring.value == routeCode) {
        viewModel._masterMonitoringError.value = "Error crítico al obtener conductores: ${e.localizedMessage ?: "Desconocido"}"
        viewModel._monitoredDriversForMasterMap.value = emptyList()
    }
}
