package el.colector.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class MasterMapViewModel @Inject constructor(
    private val firestore: FirebaseFirestore
) : ViewModel() {

    private companion object {
        private const val TAG = "MasterMapViewModel"
        private const val PUBLIC_ROUTES_COLLECTION = "publicTransportRoutes"
        // Campo de Firestore con la geometría de la ruta.
        private const val GEOMETRY_ARRAY_FIELD = "geometry"
    }

    // --- StateFlows para la Polilínea de la Ruta ---
    private val _routePolylinePoints = MutableStateFlow<List<LatLng>>(emptyList())
    val routePolylinePoints: StateFlow<List<LatLng>> = _routePolylinePoints.asStateFlow()

    private val _isLoadingRouteGeometry = MutableStateFlow(false)
    val isLoadingRouteGeometry: StateFlow<Boolean> = _isLoadingRouteGeometry.asStateFlow()

    // --- Mensajes de error ---
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    init {
        Log.d(TAG, "MasterMapViewModel (simplificado para pasajero) INICIALIZADO.")
    }

    /**
     * Carga el trazado (polilínea) de una ruta específica desde Firestore.
     * @param routeId El ID del documento de la ruta en la colección 'publicTransportRoutes'.
     */
    fun loadRoutePolyline(routeId: String) {
        // Blank IDs are rejected before reaching Firestore and leave the same state a failed load
        // would: no points, not loading, an error message.
        if (routeId.isBlank()) {
            Log.w(TAG, "loadRoutePolyline llamado con routeId vacío.")
            _errorMessage.value = "ID de ruta no válido."
            _isLoadingRouteGeometry.value = false // Asegurarse de resetear isLoading
            _routePolylinePoints.value = emptyList() // Limpiar polilínea anterior si había
            return
        }

        Log.d(TAG, "Iniciando carga de polilínea para routeId: $routeId desde el campo array '$GEOMETRY_ARRAY_FIELD'")
        // Every call starts its own coroutine and earlier loads keep running, so when calls
        // overlap the one that finishes last decides the points and the error.
        viewModelScope.launch {
            _isLoadingRouteGeometry.value = true
            // The old route is cleared before fetching, so a failed or missing route never leaves
            // the previous polyline on screen.
            _routePolylinePoints.value = emptyList() // Limpiar polilínea anterior
            _errorMessage.value = null // Limpiar errores previos

            try {
                Log.d(TAG, "Intentando obtener documento de Firestore para '$routeId' en: $PUBLIC_ROUTES_COLLECTION/$routeId")
                val routeDocRef = firestore.collection(PUBLIC_ROUTES_COLLECTION).document(routeId)
                val routeDoc = routeDocRef.get().await()

                Log.d(TAG, "Llamada a Firestore.get() COMPLETADA para '$routeId'. Documento existe: ${routeDoc.exists()}")

                // Returning from launch here still runs the finally block below, so the loading
                // flag is reset on this path too.
                if (!routeDoc.exists()) {
                    Log.w(TAG, "ADVERTENCIA! Documento de ruta '$routeId' NO EXISTE en la colección '$PUBLIC_ROUTES_COLLECTION'.")
                    _errorMessage.value = "No se encontró la ruta seleccionada (documento no existe)."
                    // _isLoadingRouteGeometry se pondrá a false en el finally
                    return@launch
                }

                Log.i(TAG, "Documento de ruta ENCONTRADO para '$routeId'.")

                // Intentar obtener la lista de GeoPoints usando el nombre del campo definido en la constante.
                @Suppress("UNCHECKED_CAST")
                val geoPoints = routeDoc.get(GEOMETRY_ARRAY_FIELD) as? List<GeoPoint>

                if (geoPoints == null) {
                    Log.w(TAG, "ADVERTENCIA! Campo '$GEOMETRY_ARRAY_FIELD' es NULO o no es del tipo esperado (List<GeoPoint>) en Firestore para '$routeId'.")
                    _errorMessage.value = "La ruta seleccionada no tiene información de trazado (campo '$GEOMETRY_ARRAY_FIELD' nulo o con formato incorrecto)."
                    return@launch // Salir si el campo no existe o no es una lista de GeoPoints
                }

                // An empty list is treated as an error, so an empty polyline always means nothing
                // was loaded.
                if (geoPoints.isEmpty()) {
                    Log.w(TAG, "ADVERTENCIA! Campo '$GEOMETRY_ARRAY_FIELD' (List<GeoPoint>) está VACÍO en Firestore para '$routeId'.")
                    _errorMessage.value = "La ruta no tiene un trazado definido (lista de puntos vacía)."
                    return@launch // Salir si la lista está vacía
                }

                Log.d(TAG, "Campo '$GEOMETRY_ARRAY_FIELD' (List<GeoPoint>) obtenido con ${geoPoints.size} elementos para '$routeId'. Convirtiendo a List<LatLng>...")

                // The cast above only checks that the field is a List, because element types are
                // erased at runtime. An element that is not a GeoPoint throws ClassCastException
                // here, which the catch below turns into an error message.
                val googleMapLatLngs = geoPoints.map { firebaseGeoPoint ->
                    LatLng(firebaseGeoPoint.latitude, firebaseGeoPoint.longitude)
                }

                _routePolylinePoints.value = googleMapLatLngs // Actualiza el StateFlow principal
                Log.i(TAG, "ÉXITO! Puntos de polilínea CARGADOS y CONVERTIDOS desde array para '$routeId': ${googleMapLatLngs.size} puntos.")

            } catch (e: Exception) {
                Log.e(TAG, "EXCEPCIÓN CRÍTICA durante la carga de polilínea para '$routeId': ${e.message}", e)
                _errorMessage.value = "Error al cargar el trazado de la ruta. Detalles: ${e.localizedMessage}"
            } finally {
                // This runs on success, on every early return and on exceptions, so isLoading
                // always ends false.
                _isLoadingRouteGeometry.value = false // Asegurar que isLoading siempre se resetee
                Log.i(TAG, "PROCESO de carga de polilínea para '$routeId' FINALIZADO. isLoading: false")
            }
        }
    }

    /**
     * Limpia el mensaje de error actual.
     */
    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "MasterMapViewModel (simplificado) onCleared.")
    }
}
