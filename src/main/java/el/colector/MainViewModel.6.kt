package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import el.colector.data.repository.UserRepository
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.di.RouteCommunicationBus
import el.colector.model.PrivateRideRequest
import el.colector.model.PrivateVehicleType
import el.colector.model.RouteInfo
import el.colector.ui.main.MainMapUiState
import el.colector.util.GeoHashUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"
    }

    // --- Firebase & Repositorios ---
    private lateinit var firestore: FirebaseFirestore
    private lateinit var userRepository: UserRepository
    private var userDataListenerRegistration: ListenerRegistration? = null


    // --- Estado de la UI exclusivo de este ViewModel ---
    private lateinit var _uiState: MutableStateFlow<MainMapUiState>
    // --- Listeners de Firestore ---
    private var rideRequestsListener: ListenerRegistration? = null

    // --- Details of a specific ride request shown to driver (if applicable)
    private lateinit var _viewedRideRequestDetails: MutableStateFlow<PrivateRideRequest?>
    private lateinit var _availableRideRequests: MutableStateFlow<List<PrivateRideRequest>>

    private lateinit var _isLoadingRideDetails: MutableStateFlow<Boolean>
    private var activeTripListener: ListenerRegistration? = null
    internal var driverTripObserverListener: ListenerRegistration? = null
    internal var otherPartyLocationListener: ListenerRegistration? = null
    private var rideStatusListener: ListenerRegistration? = null

    private lateinit var bus: RouteCommunicationBus

    /**
     * Each reference is nulled after remove so the non-null checks in the start methods register
     * again afterwards.
     */
    internal fun cancelAllFirestoreListeners() {
        Log.d("MainViewModel", "Cancelando TODOS los listeners de Firestore.")

        // --- Listeners generales de la app ---
        userDataListenerRegistration?.remove()
        userDataListenerRegistration = null

        rideRequestsListener?.remove()
        rideRequestsListener = null

        // --- Listeners del viaje privado ---
        activeTripListener?.remove()
        activeTripListener = null

        rideStatusListener?.remove()
        rideStatusListener = null

        driverTripObserverListener?.remove()
        driverTripObserverListener = null

        otherPartyLocationListener?.remove()
        otherPartyLocationListener = null


        Log.d("MainViewModel", "Listener de 'otherPartyLocation' cancelado.")
    }

    /**
     * Carga los detalles de una solicitud de viaje desde Firestore para mostrarla en la UI.
     */
    fun loadRideRequestDetails(rideId: String) {
        // This skips a reload only when the same ride is already shown. After a failed or missing
        // load the value is null, so the same id can be retried. Two calls before the first fetch
        // completes both start a fetch.
        if (rideId.isBlank() || _viewedRideRequestDetails.value?.id == rideId) return // Evitar recargas innecesarias

        Log.d(TAG, "MainViewModel: Cargando detalles para rideId: $rideId")
        _isLoadingRideDetails.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val documentSnapshot = firestore.collection("private_ride_requests").document(rideId).get().await()
                if (documentSnapshot.exists()) {
                    val ride = documentSnapshot.toObject(PrivateRideRequest::class.java)?.apply {
                        id = documentSnapshot.id
                    }
                    // This runs on Dispatchers.IO. MutableStateFlow accepts writes from any
                    // thread.
                    _viewedRideRequestDetails.value = ride
                } else {
                    _viewedRideRequestDetails.value = null // Solicitud no encontrada
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando RideRequestDetails", e)
                _viewedRideRequestDetails.value = null
            } finally {
                _isLoadingRideDetails.value = false
            }
        }
    }

    fun startListeningForRideRequests() {
        // --- GUARDA DE SEGURIDAD #1 ---
        // Si ya estamos escuchando, no hacemos nada para evitar duplicados.
        if (rideRequestsListener != null) {
            Log.d(TAG, "startListeningForRideRequests: El listener ya está activo, no se reinicia.")
            return
        }

        // --- GUARDAS DE SEGURIDAD #2, #3, #4 ---
        // Obtenemos los datos necesarios desde el estado de la UI.
        val currentUserProfile = uiState.value.currentUser
        if (currentUserProfile == null) {
            Log.e(TAG, "startListeningForRideRequests: Fallo crítico. currentUser es nulo. No se puede iniciar la escucha.")
            return
        }
        Log.d(TAG, "startListeningForRideRequests: Iniciando para el perfil UID: ${currentUserProfile.uid}")
        // 2. Obtener el tipo de vehículo efectivo del perfil.
        val driverVehicleTypeString = currentUserProfile.effectiveVehicleType

        // 3. Obtener la ubicación actual del conductor desde el estado de la UI.
        val currentDriverLocation = uiState.value.userLocation

        if (driverVehicleTypeString.isNullOrBlank()) {
            Log.w(TAG, "startListeningForRideRequests: 'effectiveVehicleType' del perfil es nulo o vacío. No se puede escuchar.")
            return
        }

        // 2. Convertir el texto a nuestro tipo enum seguro.
        val driverVehicleTypeEnum = PrivateVehicleType.fromString(driverVehicleTypeString)
        // A vehicle type string that maps to NONE is treated as invalid, and no listener is
        // started.
        if (driverVehicleTypeEnum == PrivateVehicleType.NONE) {
            Log.w(TAG, "startListeningForRideRequests: Tipo de vehículo '$driverVehicleTypeString' no es válido. No se puede escuchar.")
            return
        }

        // 3. Verificar la ubicación actual del conductor.
        if (currentDriverLocation == null) {
            Log.w(TAG, "startListeningForRideRequests: Ubicación del conductor es nula en el ViewModel. No se puede escuchar.")
            return
        }

        // --- SI PASAMOS TODAS LAS GUARDAS, INICIAMOS LA ESCUCHA ---
        Log.i(TAG, "¡ÉXITO! INICIANDO ESCUCHA con GEOHASH para tipo de vehículo: ${driverVehicleTypeEnum.name} en la ubicación: $currentDriverLocation.")

        // --- Define el área de búsqueda basada en la ubicación ---
        val centerGeohash = GeoHashUtils.encode(currentDriverLocation.latitude, currentDriverLocation.longitude, 9)
        // A 9-character geohash is always long enough to cut. The 5-character prefix is one cell
        // of roughly 4.9 km by 4.9 km, and only requests inside that same cell match. A request
        // just across the cell edge is not returned, however close it is.
        val searchGeohashPrefix = centerGeohash.substring(0, 5)
        // Límite superior que incluye todos los geohashes que empiezan por el prefijo
        val searchGeohashEnd = searchGeohashPrefix + "\uf8ff"

        Log.d(TAG, "Buscando viajes en Firestore con geohash que empiece por: '$searchGeohashPrefix'")

        // --- Consulta de solicitudes pendientes en el área ---
        val query = firestore.collection("private_ride_requests")
            .whereEqualTo("status", "pending_acceptance")
            .whereEqualTo("vehicleType", driverVehicleTypeEnum.name)
            .whereGreaterThanOrEqualTo("geohash", searchGeohashPrefix)
            .whereLessThan("geohash", searchGeohashEnd)
            .orderBy("geohash")
            .orderBy("requestTimestamp", Query.Direction.DESCENDING)

        // The registration is stored here, and the early return at the top of this method depends
        // on it being non-null. Results sort by geohash first, so requestTimestamp descending only
        // orders requests that share the same geohash.
        rideRequestsListener = query.addSnapshotListener { snapshots, error ->
            if (error != null) {
                Log.e(TAG, "Error crítico en el listener de ride_requests.", error)
                // The list is cleared on error, but the registration stays stored. A later start
                // call returns early until stop or cancelAllFirestoreListeners clears it.
                _availableRideRequests.value = emptyList()
                return@addSnapshotListener
            }

            // mapNotNull drops documents that fail to deserialize, so one malformed request does
            // not empty the whole list.
            val requests = snapshots?.documents?.mapNotNull { doc ->
                try {
                    // The Firestore document id overwrites any id field read from the document
                    // body.
                    doc.toObject(PrivateRideRequest::class.java)?.apply { id = doc.id }
                } catch (e: Exception) {
                    Log.e(TAG, "Error al deserializar el documento de ride request: ${doc.id}", e)
                    null
                }
            } ?: emptyList()

            // ----- LOG FINAL: CONFIRMACIÓN DE DATOS RECIBIDOS -----
            if (requests.isNotEmpty()) {
                Log.i(TAG, "¡SOLICITUDES ENCONTRADAS! Se recibieron ${requests.size} solicitudes de viaje en el área.")
            } else {
                Log.d(TAG, "Listener activo, pero no hay solicitudes de viaje disponibles en el área por ahora.")
            }

            _availableRideRequests.value = requests
        }
    }

    fun stopListeningForRideRequests() {
        rideRequestsListener?.remove()
        // Nulling the field lets startListeningForRideRequests register a new listener on its next
        // call.
        rideRequestsListener = null
        // Limpia las solicitudes para que la UI deje de mostrar los marcadores.
        _availableRideRequests.value = emptyList()
        Log.d(TAG, "Se detuvo la escucha de solicitudes de viaje.")
    }


    // Mapea PublicTransportRouteDTO a tu tipo de dominio RouteInfo
    private fun PublicTransportRouteDTO.toAppRouteInfo(): RouteInfo {
        val mappedId = this.id ?: run {
            // Manejo si el ID de la DTO es nulo (muy importante)
            Log.e("MainViewModel", "ID de DTO es nulo para nombre '${this.name}', usando placeholder.")
            "ID_INVALIDO_${System.nanoTime()}" // Genera un ID único para DTOs sin ID
        }
        val mappedName = this.name ?: "Ruta sin nombre" // Si el nombre de DTO es nulo

        return RouteInfo(
            id = mappedId,
            name = mappedName,
            code = this.code,
            rif = this.rif,
            color = this.color
        )
    }

    private fun fetchAdministeredRouteForMaster(masterUserId: String) {
        // This skips the fetch while one is in flight, or when a route is already known and
        // providedUserId matches this master.
        if (uiState.value.isLoadingAdministeredRouteId || (uiState.value.administeredRouteIdForMaster != null && uiState.value.providedUserId == masterUserId)) {
            Log.d(TAG, "fetchAdministeredRouteForMaster: Ya cargando o ya se tiene la ruta para MASTER $masterUserId.")
            return
        }

        Log.d(TAG, "MASTER $masterUserId: Iniciando búsqueda de su ruta administrada.")
        // The previous route id is cleared before the fetch, so an old value is not shown while
        // loading.
        _uiState.update {
            it.copy(
                administeredRouteIdForMaster = null,
                isLoadingAdministeredRouteId = true,
            )
        }

        userRepository.getAdministeredRouteIdForMaster(
            masterUserId = masterUserId,
            onResult = { routeId ->
                Log.i(TAG, "MASTER $masterUserId: algo se hizo.")

            },
            onError = { e ->
                Log.e(TAG, "MASTER $masterUserId: Error al buscar su ruta administrada.", e)
                _uiState.update {
                    // Resetting the loading flag on error is what lets a later call get past the
                    // guard above.
                    it.copy(
                        isLoadingAdministeredRouteId = false, // Terminó la carga (con error)
                    )
                }
            }
        )
    }
    fun onPublicTransportRouteSelected(routeId: String?) {
        viewModelScope.launch {
            selectPublicTransportRouteAction(routeId, this@MainViewModel)
        }
    }

    fun onRouteDetailSheetDismissedOrDeselected() {
        viewModelScope.launch {
            Log.d(TAG, "MVM: BottomSheet cerrado o ruta deseleccionada. Limpiando estado de MVM y notificando al BUS.")
            _uiState.update { currentState ->
                currentState.copy(
                    selectedPublicTransportRouteId = null,
                    selectedRouteForDetailSheet = null,
                    selectedRouteStops = emptyList(),
                    selectedRoutePolyline = null,
                )
            }
            // The bus is told after the local selection is cleared, with null meaning no route
            // should load.
            bus.postRouteIdToLoad(null) // Notificar al bus que ninguna ruta debe cargarse
        }

    }

}
