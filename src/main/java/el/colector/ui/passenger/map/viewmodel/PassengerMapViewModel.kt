package el.colector.ui.passenger.map.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.di.RouteCommunicationBus
import el.colector.model.PrivateVehicleType
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.util.GeoHashUtils
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * This holds three separate Firestore listeners: ride status, public drivers on a route, and
 * nearby private drivers. The two driver listeners share activeDriversOnMap.
 */
@HiltViewModel
class PassengerMapViewModel @Inject constructor(
    private val bus: RouteCommunicationBus
) : ViewModel() {

    companion object {
        // Usamos una constante para los TAGs de log para evitar errores de escritura.
        private const val TAG = "PassengerMapVM_DEBUG"
    }

    // --- Flujos de Estado para la Interfaz de Usuario (UI) ---
    private val _rideRequestState = MutableStateFlow<RideRequestResult?>(null)
    val rideRequestState: StateFlow<RideRequestResult?> = _rideRequestState.asStateFlow()

    /**
     * Null means no listener, but it also means the document exists without a "status" field.
     * "deleted" means the document is gone or the snapshot was null.
     */
    private val _rideStatus = MutableStateFlow<String?>(null)
    val rideStatus: StateFlow<String?> = _rideStatus.asStateFlow()

    private val _activeDriversOnMap = MutableStateFlow<List<DriverMapMarkerInfo>>(emptyList())
    val activeDriversOnMap: StateFlow<List<DriverMapMarkerInfo>> = _activeDriversOnMap.asStateFlow()

    private val _isLoadingDrivers = MutableStateFlow(false)
    val isLoadingDrivers: StateFlow<Boolean> = _isLoadingDrivers.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // --- Variables Privadas para Manejar los Listeners de Firestore ---
    private val firestore: FirebaseFirestore by lazy { Firebase.firestore }
    /**
     * Each registration must be removed, or its listener keeps firing and writing state after the
     * screen is gone.
     */
    private var currentRouteListener: ListenerRegistration? = null
    private var listeningRouteId: String? = null
    private var rideListener: ListenerRegistration? = null
    private var privateDriversListener: ListenerRegistration? = null

    init {
        // MainViewModel posts the chosen route's id to the bus, and an empty polyline when no route
        // is shown any more: the buses on the map follow both.
        viewModelScope.launch { bus.routeIdToLoad.collect { startListeningForRouteData(it) } }
        viewModelScope.launch { bus.routePolylinePointsLoaded.collect { if (it.isEmpty()) userDeselectedRoute() } }
    }

    // --- Lógica para solicitar un viaje privado ---
    fun listenToRideRequestStatus(rideId: String) {
        // 1. Primero, nos aseguramos de eliminar cualquier escucha anterior para evitar duplicados.
        rideListener?.remove()
        Log.d(TAG, "Iniciando escucha de estado para el rideId: $rideId")

        // 2. Creamos la nueva escucha.
        rideListener = firestore.collection("private_ride_requests").document(rideId)
            .addSnapshotListener { snapshot, e ->
                // 3. Si hay un error, lo notificamos y salimos.
                if (e != null) {
                    Log.e(TAG, "Error escuchando el estado del viaje $rideId:", e)
                    return@addSnapshotListener
                }

                // 4. Si el documento existe y tiene datos...
                if (snapshot != null && snapshot.exists()) {
                    val newStatus = snapshot.getString("status")
                    // Solo actualizamos el valor si ha cambiado para evitar emisiones innecesarias.
                    if (_rideStatus.value != newStatus) {
                        _rideStatus.value = newStatus
                        Log.i(TAG, "¡ACTUALIZACIÓN DE ESTADO! El viaje $rideId ahora está: $newStatus")
                    }
                } else {
                    // 5. Si el documento ya no existe, emitimos un estado especial.
                    Log.w(TAG, "El documento del viaje $rideId ya no existe o es nulo.")
                    // This sentinel is written on every such event. StateFlow drops repeated equal
                    // values.
                    _rideStatus.value = "deleted"
                }
            }
    }

    fun stopListeningToRideStatus() {
        Log.d(TAG, "Deteniendo la escucha de estado del viaje.")
        rideListener?.remove()
        rideListener = null
        // Limpiamos el valor anterior para que una nueva búsqueda no reaccione a un valor antiguo.
        _rideStatus.value = null
    }

    fun createPrivateRideRequest(
        origin: GeoPoint,
        originAddress: String,
        destination: GeoPoint,
        destinationAddress: String,
        vehicleType: PrivateVehicleType
    ) {
        viewModelScope.launch {
            // Loading is emitted before the auth check, so a signed-out call goes from Loading to
            // Error.
            _rideRequestState.value = RideRequestResult.Loading
            val passengerId = Firebase.auth.currentUser?.uid

            if (passengerId == null) {
                _rideRequestState.value = RideRequestResult.Error("Usuario no autenticado.")
                return@launch
            }

            // 1. Preparamos el objeto a guardar, incluyendo el GeoHash.
            // Usamos una precisión de 5 caracteres para la búsqueda por zona.
            val precision = 5
            // Precision 5 is the same as in startListeningForPrivateDrivers, so both produce cells
            // of the same size.
            val geohash = GeoHashUtils.encode(origin.latitude, origin.longitude, precision)

            val rideData = hashMapOf(
                "passengerId" to passengerId,
                "originLatLng" to origin,
                "originAddress" to originAddress,
                "destinationLatLng" to destination,
                "destinationAddress" to destinationAddress,
                "status" to "pending_acceptance",
                "vehicleType" to vehicleType.name,
                "vehicleTypeRequested" to vehicleType.name,
                "requestTimestamp" to FieldValue.serverTimestamp(),
                "geohash" to geohash // Guardamos el hash para las consultas por zona
            )

            try {
                // Firestore generates the document ID. The requestTimestamp field gets its value on the
                // server, not from the device clock.
                val documentReference = firestore.collection("private_ride_requests").add(rideData).await()
                Log.i(TAG, "Solicitud de viaje privado creada con ID: ${documentReference.id}")
                _rideRequestState.value = RideRequestResult.Success(documentReference.id)
            } catch (e: Exception) {
                Log.e(TAG, "Error al crear la solicitud de viaje privado", e)
                _rideRequestState.value = RideRequestResult.Error("No se pudo crear la solicitud. Inténtalo de nuevo.")
            }
        }
    }

    /**
     * Returning to null lets the UI treat the next Success or Error as a new event.
     */
    fun clearRideRequestState() {
        _rideRequestState.value = null
    }

    // --- Lógica para rastrear buses en tiempo real ---
    fun startListeningForRouteData(routeId: String) {
        // The call is skipped only while a listener is live. After stopListeningAndClearData the
        // listener is null, so the same route subscribes again without its list being cleared
        // here.
        if (listeningRouteId == routeId && currentRouteListener != null) {
            Log.w(TAG, "Llamada duplicada para iniciar escucha en la ruta $routeId. Ignorando.")
            return
        }
        currentRouteListener?.remove()
        currentRouteListener = null

        // IMPORTANTE: Si cambiamos de ruta, limpiamos los conductores viejos ANTES de conectar la nueva escucha.
        // Si estamos en la misma ruta (re-suscripción), NO borramos los datos viejos.
        if (listeningRouteId != routeId) {
            _activeDriversOnMap.value = emptyList()
        }

        listeningRouteId = routeId
        Log.i(TAG, "PVM: Configurando NUEVA escucha ÚNICA para ruta: $routeId")

        // This stays true until the first listener event. Both success and error events set it
        // back to false.
        _isLoadingDrivers.value = true
        _errorMessage.value = null

        // El filtro por "isOnline" se realiza en el código al procesar los datos abajo.
        val driversQuery = firestore.collection("driver_live_locations")
            .whereEqualTo("role", "PUBLIC_DRIVER")
            .whereEqualTo("currentOperatingRouteId", routeId)

        // The private-driver listener writes to this same list. startListeningForPrivateDrivers
        // removes this listener before it adds its own.
        currentRouteListener = driversQuery.addSnapshotListener { snapshots, e ->
            _isLoadingDrivers.value = false

            if (e != null) {
                Log.e(TAG, "Error escuchando conductores:", e)
                _errorMessage.value = "Error al cargar los conductores de la ruta: ${e.localizedMessage}"
                _activeDriversOnMap.value = emptyList()
                return@addSnapshotListener
            }

            // A query with no matching drivers is a normal empty result, not an error, and it
            // clears the map.
            if (snapshots == null || snapshots.isEmpty) {
                Log.i(TAG, "Snapshot vacío. Limpiando mapa.")
                _activeDriversOnMap.value = emptyList()
                return@addSnapshotListener
            }

            Log.d(TAG, "Snapshot recibido. Docs totales: ${snapshots.size()}")

            // Filtramos manualmente para asegurar que solo se vean conductores ONLINE.
            val newDriverList = snapshots.documents.mapNotNull { doc ->
                try {
                    val geoPoint = doc.getGeoPoint("location")
                    // A missing isOnline field counts as offline. A document needs both a location
                    // and isOnline == true to become a marker.
                    val isOnline = doc.getBoolean("isOnline") ?: false // Leemos el estado

                    if (geoPoint != null && isOnline) {
                        DriverMapMarkerInfo(
                            doc.id,
                            LatLng(geoPoint.latitude, geoPoint.longitude),
                            doc.getString("vehiclePlate") ?: "Bus",
                            "PUBLIC_DRIVER"
                        )
                    } else {
                        if (geoPoint != null) {
                            Log.d(TAG, "Conductor ${doc.id} detectado pero está OFFLINE. Descartando.")
                        }
                        null // Si no cumple condiciones, este item se vuelve null y se elimina de la lista
                    }
                } catch (ex: Exception) {
                    // An exception while reading one document drops only that marker, and the rest
                    // of the snapshot is still shown.
                    Log.e(TAG, "Error procesando documento ${doc.id}", ex)
                    null
                }
            }

            _activeDriversOnMap.value = newDriverList
            Log.i(TAG, "LISTA FILTRADA VISIBLE: ${newDriverList.size} conductores ONLINE.")
        }
    }

    /**
     * The route ID is kept on purpose. A restart for the same route then passes the duplicate
     * guard, because the listener is now null.
     */
    fun stopListeningAndClearData() {
        Log.i(TAG, "stopListeningAndClearData: Deteniendo escucha de conductores (ruta: $listeningRouteId) y limpiando datos locales.")
        currentRouteListener?.remove()
        currentRouteListener = null
        _activeDriversOnMap.value = emptyList()
        _isLoadingDrivers.value = false
        // No reseteamos listeningRouteId aquí si el plan es reactivar la escucha para la misma ruta de inmediato.
        // Se reseteará en startListeningForRouteData si se llama con una nueva ruta.
    }

    /**
     * Resetting the route ID makes the next route start, even for the same route, clear the marker
     * list.
     */
    fun userDeselectedRoute() {
        Log.i(TAG, "userDeselectedRoute: Usuario deseleccionó la ruta. Limpiando todo localmente.")
        stopListeningAndClearData()
        listeningRouteId = null // Aquí sí reseteamos completamente el ID de la ruta escuchada.
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    // --- Lógica para rastrear conductores privados ---
    fun startListeningForPrivateDrivers(userLocation: GeoPoint) {
        // Limpiamos cualquier escucha anterior de ambos tipos para evitar conflictos
        stopListeningForPrivateDrivers()
        stopListeningAndClearData()
        // Clearing the route ID means a later startListeningForRouteData call sees a route change,
        // even for the previous route. That clears the private markers still in the shared list.
        listeningRouteId = null // Reseteamos el ID de ruta porque estamos entrando en modo privado
        Log.i(TAG, "Iniciando escucha de conductores PRIVADOS cercanos.")

        _isLoadingDrivers.value = true
        val precision = 5
        // A prefix range, so every stored geohash inside this 5-character cell matches, whatever
        // its length. At precision 5 a cell is about 4.9 km by 4.9 km, and a driver a few metres
        // across a cell edge does not match.
        val geohash = GeoHashUtils.encode(userLocation.latitude, userLocation.longitude, precision)

        val query = firestore.collection("driver_live_locations")
            .whereEqualTo("role", "PRIVATE_DRIVER")
            .whereEqualTo("isOnline", true)
            .orderBy("geohash").startAt(geohash).endAt(geohash + "\uf8ff")

        privateDriversListener = query.addSnapshotListener { snapshots, e ->
            _isLoadingDrivers.value = false // Force loading to false on any event (success or error)

            if (e != null) {
                Log.e(TAG, "Error escuchando conductores privados:", e)
                _errorMessage.value = "Error al cargar los conductores cercanos: ${e.localizedMessage}"
                _activeDriversOnMap.value = emptyList() // Clear list on error
                return@addSnapshotListener
            }

            if (snapshots == null || snapshots.isEmpty) {
                _activeDriversOnMap.value = emptyList()
                return@addSnapshotListener
            }

            val newDriverList = snapshots.documents.mapNotNull { doc ->
                try {
                    val geoPoint = doc.getGeoPoint("location")

                    // Tipo de vehículo: se busca primero en "driverType", con campos de respaldo.
                    val rawType = doc.getString("driverType")
                        ?: doc.getString("vehicleType") // Respaldo
                        ?: doc.getString("type")        // Respaldo
                        ?: "CAR"

                    // Normalizamos usando contains(ignoreCase=true) para atrapar "Moto", "moto", "MOTO", "Motocicleta", etc.
                    val normalizedType = when {
                        // The first match wins, so a value containing both "moto" and "car"
                        // becomes MOTORCYCLE. For example, "Motocicleta" gives MOTORCYCLE, "Carro"
                        // gives CAR and "Automóvil" gives CAR. Any value matching nothing,
                        // including the "CAR" default, becomes CAR.
                        rawType.contains("moto", ignoreCase = true) -> "MOTORCYCLE" // Atrapa "Moto"
                        rawType.contains("motorcycle", ignoreCase = true) -> "MOTORCYCLE"
                        rawType.contains("car", ignoreCase = true) -> "CAR" // Atrapa "Car" y "Carro"
                        rawType.contains("auto", ignoreCase = true) -> "CAR" // Atrapa "Auto"
                        else -> "CAR" // Valor por defecto seguro
                    }

                    Log.d(TAG, "Conductor privado detectado: ${doc.id}. Tipo leido: '$rawType' -> Convertido a: '$normalizedType'")

                    if (geoPoint != null) {
                        DriverMapMarkerInfo(
                            doc.id,
                            LatLng(geoPoint.latitude, geoPoint.longitude),
                            doc.getString("vehiclePlate") ?: "Placa",
                            normalizedType
                        )
                    } else {
                        null
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "Error procesando documento de conductor privado ${doc.id}", ex)
                    null
                }
            }

            _activeDriversOnMap.value = newDriverList
            Log.i(TAG, "LISTA PRIVADOS VISIBLE: ${newDriverList.size} conductores privados ONLINE.")
        }
    }

    fun stopListeningForPrivateDrivers() {
        // Their markers go with their listener.
        if (privateDriversListener != null) _activeDriversOnMap.value = emptyList()
        privateDriversListener?.remove()
        privateDriversListener = null
    }

    /**
     * Every listener is removed here, so no snapshot callback writes into a cleared ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        Log.i(TAG, "PassengerMapViewModel onCleared. Deteniendo todo.")
        stopListeningAndClearData() // Limpia escuchas de conductores públicos
        stopListeningToRideStatus() // Limpia escucha de estado de viaje
        stopListeningForPrivateDrivers() // Limpia escucha de conductores privados
        listeningRouteId = null
    }
}
