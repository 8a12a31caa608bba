package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.model.DriverStatus
import el.colector.model.PrivateVehicleType
import el.colector.model.RouteInfo
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.UiDriverStatus
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class MainViewModel(application: Application) : AndroidViewModel(application) {
private val _uiState = MutableStateFlow(MainMapUiState())
private var _rawPublicTransportRoutesDTOs: List<PublicTransportRouteDTO> = emptyList()
private val _routeIdToDisplayOnMap = MutableStateFlow<String?>(null)
private val _isDisplayingSpecificRouteDetailView = MutableStateFlow<Boolean>(false)



    // --- Funciones para controlar la vista y la selección de rutas ---

    private fun handleDisplaySpecificPublicTransportRoute(routeId: String) {
        Log.i("MainViewModel", "handleDisplaySpecificPublicTransportRoute: Preparando para mostrar ruta ID: $routeId en detalle.")
        _isDisplayingSpecificRouteDetailView.value = true
        _routeIdToDisplayOnMap.value = routeId

        // Activar el modo transporte público y limpiar estados que no son relevantes para la vista de detalle de ruta
        _uiState.update {
            // Private mode and any earlier fare error are cleared. The trip fields that
            // handleEnterPublicTransportMode resets are left alone.
            it.copy(
                isOnPrivateMode = false,
                isOnPublicTransportMode = true,
                fareErrorMessage = null
            )
        }

        // The flags and mode are set before this launch, so the selection coroutine runs after
        // this function returns and already sees them. The log below therefore shows the new flag
        // values but not the result of the selection.
        viewModelScope.launch {
            handleSelectPublicTransportRoute(routeId)
        }
        Log.d("MainViewModel", "handleDisplaySpecificPublicTransportRoute: _routeIdToDisplayOnMap = ${_routeIdToDisplayOnMap.value}, _isDisplayingSpecificRouteDetailView = ${_isDisplayingSpecificRouteDetailView.value}")
    }

    private fun handleExitSpecificPublicTransportRouteDetailView() {
        Log.i("MainViewModel", "handleExitSpecificPublicTransportRouteDetailView: Saliendo del modo de vista detallada de ruta.")
        _isDisplayingSpecificRouteDetailView.value = false
        _routeIdToDisplayOnMap.value = null

        // Limpiar los datos de la ruta específica del estado de la UI
        // para que no se muestren si el usuario vuelve al modo general o a otro lado.
        _uiState.update {
            it.copy(
                selectedPublicTransportRouteId = null,
                routeTraceCoordinates = emptyList(),
                currentVisibleRoutePoints = emptyList(),
                isLoadingRouteTrace = false
                // isOnPublicTransportMode seguirá siendo true si estabas en ese modo.
            )
        }
        Log.d("MainViewModel", "handleExitSpecificPublicTransportRouteDetailView: Estado de uiState después de limpiar: ${_uiState.value.toString()}")
    }
//fun para convertir dto a clase de visualizar 
    private fun PublicTransportRouteDTO.toRouteInfo(): RouteInfo{
        // Only name and code get fallback text. id and rif are copied as they are.
        return RouteInfo(
            id = id,
            //usamos ?: para proporcionar valores predeterminados
            name = name ?: "Nombre no disponible",
            code = code ?: "S/C",
            rif = rif
    )
}   

    // Activa el Modo Transporte Público
    private fun handleEnterPublicTransportMode() {
        Log.d("MainViewModel", "handleEnterPublicTransportMode: Entrando a modo transporte público.")

        // Actualiza uiState para reflejar que entramos al modo de transporte público.
        _uiState.update {
            it.copy(
                isOnPrivateMode = false,
                isOnPublicTransportMode = true,             // Indica que estamos en modo TP.
                fareErrorMessage = null,
                destinationReferencePlate = "",
                currentTripFare = null,
                selectedDestination = null,
                showVehicleSelectionSheetForDestination = false,
                publicTransportSearchQuery = ""
            )
        }

        // Si estábamos visualizando una ruta específica, salimos de ese modo de detalle.
        if (_isDisplayingSpecificRouteDetailView.value) {
            // This also clears selectedPublicTransportRouteId and the trace points. That way the
            // general mode does not keep showing the previously selected route.
            handleExitSpecificPublicTransportRouteDetailView()
        }

        // ---- LÓGICA DE CARGA DE RUTAS ----
        if (_rawPublicTransportRoutesDTOs.isEmpty() && !_uiState.value.isLoadingPublicTransportRoutesList) {
            Log.d("MainViewModel", "handleEnterPublicTransportMode: _rawPublicTransportRoutesDTOs está vacío y no se está cargando. Llamando a fetchAllPublicTransportRoutes().")
            fetchAllPublicTransportRoutes()
        } else if (_rawPublicTransportRoutesDTOs.isNotEmpty()) {
            Log.d("MainViewModel", "handleEnterPublicTransportMode: _rawPublicTransportRoutesDTOs NO está vacío. Preparando para actualizar displayedPublicTransportRoutesForSheet.")
            _uiState.update {
                // MutableStateFlow.update may run this lambda more than once under contention. The
                // DTO list is read inside the lambda on each attempt.
                val currentDtos = _rawPublicTransportRoutesDTOs
                val routeListForSheet = currentDtos.map { dto -> dto.toRouteInfo() }
                it.copy(displayedPublicTransportRoutesForSheet = routeListForSheet)
            }
            Log.d("MainViewModel", "handleEnterPublicTransportMode: Rutas de TP (DTOs) ya cargadas. Mostrando todas (convertidas a RouteInfo).")
        } else if (_uiState.value.isLoadingPublicTransportRoutesList) {
            Log.d("MainViewModel", "handleEnterPublicTransportMode: Las rutas de TP se están cargando actualmente (isLoadingPublicTransportRoutesList es true). Esperando...")
        }

        Log.d("MainViewModel", "Modo Transporte Público Activado. Estado UI: ${_uiState.value.toString()}")
    }

// Desactiva el Modo Transporte Público
private fun handleExitPublicTransportMode() {
    Log.d("MainViewModel", "handleExitPublicTransportMode: Ocultando el panel de selección de rutas (BottomSheet).")

    _uiState.update {
        // Clearing the list empties the sheet. Re-entering the mode rebuilds it from
        // _rawPublicTransportRoutesDTOs without fetching again.
        it.copy(
            isOnPublicTransportMode = false, // <-- ¡Desactivar modo!
            displayedPublicTransportRoutesForSheet = emptyList() // Lista vacía
        )
    }

    // Only the two detail flags are reset here. The selected route id and trace fields in uiState
    // keep their values.
    if (_isDisplayingSpecificRouteDetailView.value) {
        _isDisplayingSpecificRouteDetailView.value = false
        _routeIdToDisplayOnMap.value = null // También limpia el ID
    }
    Log.d("MainViewModel", "Modo Selección de Transporte Público Desactivado. Estado UI: ${_uiState.value.toString()}")
}

// Devuelve PolylineOptions para una polilínea codificada; la decodificación aún no está implementada
// y por ahora solo se devuelve un punto de relleno.
private fun getPolylineOptionsFromEncodedString(encodedPolyline: String): PolylineOptions? {
    if (encodedPolyline.isEmpty()) return null

    Log.w("MainViewModel", "getPolylineOptionsFromEncodedString: La decodificación de polilínea no está implementada completamente.")
    return PolylineOptions().add(LatLng(0.0, 0.0))
}

/**
 * Calcula la tarifa del viaje según el tipo de vehículo, la distancia,
 * si hay tráfico pesado o llueve, y la hora del día.
 *
 * @param distanceMeters La distancia del viaje en metros.
 * @param vehicleType El tipo de vehículo (MOTORCYCLE o CAR).
 * @param isHeavyTraffic True si hay tráfico pesado, false en caso contrario.
 * @param isRaining True si está lloviendo, false en caso contrario.
 * @param currentTimeInMillis Hora actual del sistema en milisegundos.
 * @return La tarifa final calculada y redondeada, o null si la distancia es inválida, excede los rangos definidos
 * o si el tipo de vehículo es NONE.
 */
private fun calculateFareByDistanceRanges(
    distanceMeters: Double,
    vehicleType: PrivateVehicleType,
    isHeavyTraffic: Boolean,
    isRaining: Boolean,
    currentTimeInMillis: Long = System.currentTimeMillis()
): Double? {
    if (distanceMeters <= 0 || vehicleType == PrivateVehicleType.NONE) {
        Log.w("MainViewModel", "No se puede calcular la tarifa: distancia inválida o tipo de vehículo NONE.")
        return null
    }

    val distanceKm = distanceMeters / 1000.0
    var baseFareForRange: Double? = null

    when (vehicleType) {
        PrivateVehicleType.MOTORCYCLE -> {
            baseFareForRange = when {
                // The bands include their upper limit, so exactly 5000 m falls in the first band.
                // Anything above 30 km falls through to null.
                distanceKm <= 5.0  -> 2.50
                distanceKm <= 10.0 -> 3.50
                distanceKm <= 15.0 -> 4.50
                distanceKm <= 20.0 -> 5.50
                distanceKm <= 25.0 -> 6.50
                distanceKm <= 30.0 -> 7.50
                else               -> null
            }
        }

        PrivateVehicleType.CAR -> {
            baseFareForRange = when {
                distanceKm <= 5.0  -> 4.50
                distanceKm <= 10.0 -> 5.50
                distanceKm <= 15.0 -> 6.50
                distanceKm <= 20.0 -> 7.50
                distanceKm <= 25.0 -> 8.50
                distanceKm <= 30.0 -> 9.50
                else               -> null
            }
        }
        PrivateVehicleType.NONE -> {
            Log.w("MainViewModel", "Vehículo tipo NONE, no se calcula tarifa.") // Ya se maneja arriba, pero por si acaso.
            return null
        }
    }

    // Only the out-of-range case writes fareErrorMessage. The early return for a non-positive
    // distance or NONE leaves the message untouched.
    if (baseFareForRange == null) {
        Log.w("MainViewModel", "No se pudo determinar la tarifa base para la distancia $distanceKm km y vehículo $vehicleType. Posiblemente fuera de rango.")
        _uiState.update { it.copy(fareErrorMessage = "Distancia fuera del rango de tarifas cubierto.") }
        return null
    }

    // The surcharges below multiply, so all three together give ×2.197. For example, a car at 3 km
    // gets a base of 4.50. At night that becomes 5.85, and with traffic and rain as well it
    // becomes 9.8865, which is stored as 9.89.
    var finalFare: Double = baseFareForRange

    // Aplicar tarifa extra nocturna (de 9 pm a 6 am)
    val calendar = Calendar.getInstance().apply { timeInMillis = currentTimeInMillis }
    val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY) // 0-23
    // Night runs from 21:00 through 05:59, inclusive of both ends.
    if (hourOfDay >= 21 || hourOfDay < 6) { // De 9 pm (21h) a antes de 6 am (6h)
        finalFare *= 1.30 // 30% de incremento
        Log.d("MainViewModel", "Tarifa nocturna aplicada.")
    }

    // Aplicar aumento por tráfico pesado
    if (isHeavyTraffic) {
        finalFare *= 1.30 // 30% de incremento
        Log.d("MainViewModel", "Aumento por tráfico pesado aplicado.")
    }

    // Aplicar aumento por lluvia
    if (isRaining) {
        finalFare *= 1.30 // 30% de incremento
        Log.d("MainViewModel", "Aumento por lluvia aplicado.")
    }

    // Redondear a dos decimales
    val roundedFare = (finalFare * 100).roundToInt() / 100.0
    Log.i("MainViewModel", "Tarifa calculada: $roundedFare para $distanceKm km, vehículo $vehicleType, tráfico: $isHeavyTraffic, lluvia: $isRaining, hora: $hourOfDay")
    return roundedFare
}

/**
 * Llamado cuando el usuario ha seleccionado un destino y un tipo de vehículo.
 * Esta función actúa como un intermediario en el ViewModel para la lógica de UI
 * y lanza el cálculo de la tarifa en una corrutina.
 *
 * @param distanceMeters La distancia del viaje en metros.
 * @param selectedVehicleType El tipo de vehículo seleccionado por el usuario.
 */
fun handleUserSelectedDestinationAndVehicle(distanceMeters: Double?, selectedVehicleType: PrivateVehicleType) {
    viewModelScope.launch {
        // A null distance gives a null fare, but the vehicle type is still stored. Traffic and
        // rain are always false here, so only the night surcharge can apply.
        val fare = distanceMeters?.let {
            calculateFareByDistanceRanges(it, selectedVehicleType, isHeavyTraffic = false, isRaining = false)
        }
        _uiState.update { it.copy(selectedPrivateVehicleType = selectedVehicleType, currentTripFare = fare) }
    }
}

//para transformar a el estado a uno mas legible 
private fun DriverStatus.toUiDriverStatus(): UiDriverStatus {
    // All eight active or in-ride states collapse into ONLINE. A new DriverStatus value will not
    // compile until it is mapped here.
    return when (this) {
        DriverStatus.ONLINE,
        DriverStatus.GOING_TO_PICKUP,
        DriverStatus.ON_TRIP,
        DriverStatus.REQUEST_RECEIVED,
        DriverStatus.AWAITING_PRIVATE_RIDE,
        DriverStatus.PRIVATE_RIDE_ACCEPTED,
        DriverStatus.ON_PRIVATE_RIDE,
        DriverStatus.COMPLETING_PRIVATE_RIDE_SURVEY-> UiDriverStatus.ONLINE
        DriverStatus.OFFLINE -> UiDriverStatus.OFFLINE
        DriverStatus.LOADING -> UiDriverStatus.LOADING
        DriverStatus.ERROR -> UiDriverStatus.ERROR
        DriverStatus.UNKNOWN -> UiDriverStatus.UNKNOWN
    }
}

}
