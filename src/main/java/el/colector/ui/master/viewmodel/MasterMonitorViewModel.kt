/*
 * Streams the live positions of online drivers on one route from Firestore into StateFlows for the
 * UI. startMonitoringDriversOnMasterRoute tears down any earlier subscription, resets the flows,
 * then registers a snapshot listener whose callback rebuilds the marker list on every change. The
 * listener registration and the watched route id are the shared state that marks one active
 * subscription. stopMonitoringDriversOnMasterRoute removes it and clears the list; it runs for a
 * blank id, before switching routes and in onCleared.
 */
package el.colector.ui.master.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MasterMonitorViewModel @Inject constructor(
    private val firestore: FirebaseFirestore
) : ViewModel() {

    companion object {
        private const val TAG = "MasterMonitorVM"
    }

    /**
     * Set together with listeningRouteIdForMaster when a subscription starts, and cleared together
     * by stopMonitoringDriversOnMasterRoute, so at most one Firestore listener is held.
     */
    private var currentDriversListener: ListenerRegistration? = null
    private var listeningRouteIdForMaster: String? = null

    private val _monitoredDriversOnMasterRoute = MutableStateFlow<List<DriverMapMarkerInfo>>(emptyList())
    val monitoredDriversOnMasterRoute: StateFlow<List<DriverMapMarkerInfo>> =
        _monitoredDriversOnMasterRoute.asStateFlow()

    private val _isLoadingDrivers = MutableStateFlow(false)
    val isLoadingDrivers: StateFlow<Boolean> = _isLoadingDrivers.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun startMonitoringDriversOnMasterRoute(routeId: String?) {
        viewModelScope.launch {
            // A null or blank id does not keep the previous route; it ends any current monitoring
            // and leaves an empty list.
            if (routeId.isNullOrBlank()) {
                Log.w(TAG, "MASTER: El ID de ruta para monitorear es nulo o vacío. Deteniendo.")
                stopMonitoringDriversOnMasterRoute()
                return@launch
            }

            // Asking again for the route already being watched keeps the live listener and its
            // current list instead of resetting them.
            if (listeningRouteIdForMaster == routeId && currentDriversListener != null) {
                Log.d(TAG, "MASTER: Ya se está monitoreando la ruta: $routeId.")
                return@launch
            }

            // Removing the old listener first means callbacks from the previous route can no
            // longer overwrite the list. This call also sets loading to false, so loading is set
            // to true only afterwards.
            stopMonitoringDriversOnMasterRoute()
            listeningRouteIdForMaster = routeId
            _isLoadingDrivers.value = true
            _errorMessage.value = null
            _monitoredDriversOnMasterRoute.value = emptyList()
            Log.d(TAG, "MASTER: Iniciando monitorización de conductores para la ruta: $routeId")

            // Conductores en línea que operan en la ruta indicada
            val liveLocationsQuery = firestore.collection("driver_live_locations")
                .whereEqualTo("isOnline", true)
                .whereEqualTo("currentOperatingRouteId", routeId)

            currentDriversListener = liveLocationsQuery.addSnapshotListener { snapshots, e ->
                _isLoadingDrivers.value = false
                if (e != null) {
                    Log.w(TAG, "MASTER: Error escuchando 'driver_live_locations' para la ruta $routeId:", e)
                    _errorMessage.value = "Error al obtener conductores: ${e.message}"
                    _monitoredDriversOnMasterRoute.value = emptyList()
                    return@addSnapshotListener
                }

                if (snapshots == null) {
                    Log.d(TAG, "MASTER: Snapshots nulos de 'driver_live_locations' para la ruta $routeId.")
                    _monitoredDriversOnMasterRoute.value = emptyList()
                    return@addSnapshotListener
                }

                // Documents without a location, or whose reading throws, are dropped, so the list
                // can be shorter than the snapshot.
                val driversList = snapshots.documents.mapNotNull { doc ->
                    try {
                        val geoPoint = doc.getGeoPoint("location")

                        val driverId = doc.id
                        // Only the last four characters of the document id are shown, e.g. id
                        // "abc12345" gives "Conductor Activo #2345"; ids shorter than four
                        // characters are shown whole.
                        val displayId = "Conductor Activo #${driverId.takeLast(4)}"
                        val iconKeyForPublic = "PUBLIC_DRIVER"

                        if (geoPoint != null) {
                            DriverMapMarkerInfo(
                                driverId = driverId,
                                position = LatLng(geoPoint.latitude, geoPoint.longitude),
                                identifier = displayId,
                                vehicleType = iconKeyForPublic
                            )
                        } else {
                            Log.w(TAG, "MASTER: Conductor ${driverId} en ruta $routeId no tiene 'location' o es null.")
                            null
                        }
                    } catch (ex: Exception) {
                        Log.e(TAG, "MASTER: Error procesando documento de 'driver_live_locations': ${doc.id} para ruta $routeId", ex)
                        null
                    }
                }
                // The list is compared by equality with the current value, so the assignment and
                // the log only happen when the markers actually changed.
                if (_monitoredDriversOnMasterRoute.value != driversList) {
                    _monitoredDriversOnMasterRoute.value = driversList
                    Log.d(TAG, "MASTER: Conductores (de driver_live_locations) actualizados para ruta $routeId: ${driversList.size} encontrados.")
                }
            }
        }
    }

    /**
     * Can run with no active listener, since remove is skipped when the registration is null. It
     * leaves errorMessage as is, so an error stays visible until clearErrorMessage or a new start.
     */
    fun stopMonitoringDriversOnMasterRoute() {
        Log.d(TAG, "MASTER: Se detuvo la escucha de conductores y se limpió la lista.")
        currentDriversListener?.remove()
        currentDriversListener = null
        listeningRouteIdForMaster = null
        _monitoredDriversOnMasterRoute.value = emptyList()
        _isLoadingDrivers.value = false
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    /**
     * Removing the listener here stops Firestore from calling back into a ViewModel that is no
     * longer in use.
     */
    override fun onCleared() {
        super.onCleared()
        stopMonitoringDriversOnMasterRoute()
        Log.d(TAG, "MasterMonitorViewModel onCleared.")
    }
}
