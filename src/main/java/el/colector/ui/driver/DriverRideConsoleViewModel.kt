package el.colector.ui.driver

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.model.PrivateRideRequest
import el.colector.model.PrivateVehicleType
import el.colector.ui.main.UiDriverStatus
import el.colector.util.DriverConsoleLink
import el.colector.util.GeoHashUtils
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class DriverRideConsoleViewModel @Inject constructor(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val driverConsoleLink: DriverConsoleLink,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DriverRideConsoleUiState())
    val uiState: StateFlow<DriverRideConsoleUiState> = _uiState.asStateFlow()

    private var rideListener: ListenerRegistration? = null

    // Bandera para saber si ya estamos escuchando
    private var isListeningForRides = false

    init {
        Log.i("DriverRideConsoleVM", "DriverRideConsoleViewModel INICIALIZADO.")
        // Runs before the flow is collected. The vehicle type starts as null, so listening cannot
        // begin until the profile arrives.
        loadDriverData()

        viewModelScope.launch {
            // Unimos las 3 fuentes de verdad en un solo flow.
            combine(
                driverConsoleLink.driverStatusFlow,
                driverConsoleLink.locationFlow,
                _uiState.map { it.driverVehicleType }.distinctUntilChanged()
            ) { status, location, vehicleType ->
                // La lógica es simple: "Quiero escuchar si mi estado es ONLINE Y
                // ya tengo tanto mi ubicación COMO mi tipo de vehículo".
                val shouldBeListening = status == UiDriverStatus.ONLINE && location != null && vehicleType != null
                // Listening needs all three: ONLINE status, a location and a vehicle type. An
                // unknown or missing profile type leaves the type null, so listening never starts.
                shouldBeListening
            }.distinctUntilChanged().collect { shouldBeListening ->
                if (shouldBeListening) {
                    // Si la condición es verdadera, nos aseguramos de estar escuchando.
                    val currentLocation = driverConsoleLink.locationFlow.value
                    // The combined flow emits only a boolean, so the current values are read again
                    // here. They are used as they are at this moment.
                    val currentVehicleType = _uiState.value.driverVehicleType

                    // Doble chequeo de los valores actuales.
                    if (currentLocation != null && currentVehicleType != null) {
                        Log.d("DriverRideConsoleVM", "CONDICIÓN DE ESCUCHA 'true'. Iniciando o manteniendo la escucha.")
                        listenForNearbyRideRequests(currentLocation, currentVehicleType)
                    }
                } else {
                    // Si la condición es falsa, nos aseguramos de DETENERNOS.
                    Log.d("DriverRideConsoleVM", "CONDICIÓN DE ESCUCHA 'false'. Deteniendo la escucha.")
                    stopListeningForRides()
                }
            }
        }
    }

    private fun loadDriverData() {
        val userId = auth.currentUser?.uid
        if (userId == null) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Usuario no autenticado.") }
            return
        }

        // No recargamos si ya tenemos los datos.
        // El driverId se establece cuando los datos se cargan por primera vez.
        if (_uiState.value.driverId != null) {
            Log.d("DriverRideConsoleVM", "loadDriverData: Los datos del perfil ya están cargados. Omitiendo recarga.")
            return
        }

        Log.d("DriverRideConsoleVM", "loadDriverData: Iniciando carga del perfil desde Firestore para $userId.")
        firestore.collection("users")
            .document(userId)
            .get()
            .addOnSuccessListener { document ->
                if (document != null && document.exists()) {

                    val vehicleTypeString = document.getString("privateVehicleType")

                    // 1. Intentamos la conversión
                    val vehicleTypeFromFirestore: PrivateVehicleType? = if (vehicleTypeString != null) {
                        try {
                            // Intentamos convertir el string al Enum.
                            PrivateVehicleType.valueOf(vehicleTypeString)
                        } catch (e: IllegalArgumentException) {
                            // Si el string en Firestore no coincide con ningún miembro del Enum,
                            // este error nos avisará.
                            Log.e("DriverRideConsoleVM", "Error: 'vehicleType' en Firestore ('$vehicleTypeString') no es un valor válido del Enum.")
                            // An unrecognised stored value becomes null instead of failing the
                            // whole load.
                            null
                        }
                    } else {
                        null
                    }

                    Log.i("DriverRideConsoleVM", "¡PERFIL CARGADO! vehicleType de Firestore: $vehicleTypeString -> Enum: ${vehicleTypeFromFirestore?.name}")

                    // 2. Actualizamos el estado con el resultado (sea éxito o null)
                    _uiState.update {
                        // driverId is set only on this path. After a missing profile or a failure
                        // it stays null, so a later call would try to load again.
                        it.copy(driverId = userId, driverVehicleType = vehicleTypeFromFirestore, isLoading = false)
                    }

                } else {
                    Log.w("DriverRideConsoleVM", "Perfil de usuario no encontrado en Firestore para ID: $userId")
                    _uiState.update { it.copy(isLoading = false, errorMessage = "Perfil no encontrado.") }
                }
            }
            .addOnFailureListener { exception ->
                Log.e("DriverRideConsoleVM", "Error al cargar el perfil del usuario.", exception)
                _uiState.update { it.copy(isLoading = false, errorMessage = "Error cargando perfil.") }
            }
    }

    /**
     * Only the first call after a false-to-true change opens a query. Its area comes from the
     * location passed here, and later location updates do not move it, because the combined flow
     * emits only when the boolean flips.
     */
    private fun listenForNearbyRideRequests(location: GeoPoint, vehicleType: PrivateVehicleType) {
        // Evitamos múltiples listeners
        if (isListeningForRides) return
        isListeningForRides = true
        // Removes any registration still held, so two listeners never write nearbyRequests at
        // once.
        rideListener?.remove()

        Log.i("DriverRideConsoleVM", "INICIANDO ESCUCHA con GEOHASH para ${vehicleType.name}.")
        _uiState.update { it.copy(isSearching = true, errorMessage = null) }

        // 1. Calculamos el geohash de nuestra ubicación actual con una precisión de 9.
        val centerGeohash = GeoHashUtils.encode(location.latitude, location.longitude, 9)

        // 2. Creamos el "prefijo" de búsqueda. Descartamos los caracteres menos significativos
        // para crear un área más grande.
        val prefix = centerGeohash.substring(0, 5)

        // 3. Creamos el rango superior para la consulta.
        // Al añadir un caracter mayor que todo el alfabeto de geohash, cubrimos todos los
        // valores que empiecen con nuestro prefijo.
        val endAt = prefix + "\uf8ff" // Límite superior que incluye todos los geohashes que empiezan por el prefijo

        Log.d("DriverRideConsoleVM", "Buscando viajes con geohash que empiece por: '$prefix'")

        // 4. Construimos la consulta
        val query = firestore.collection("private_ride_requests")
            .whereEqualTo("status", "pending_acceptance") // El estado sí debe ser exacto
            .whereEqualTo("vehicleTypeRequested", vehicleType.name) // El tipo de vehículo también
            .whereGreaterThanOrEqualTo("geohash", prefix) // El rango geográfico
            .whereLessThan("geohash", endAt)
            .orderBy("geohash") // Primero por el campo del rango
            .orderBy("requestTimestamp", Query.Direction.DESCENDING) // Luego por tiempo
            .limit(20)

        // Each snapshot replaces the whole map, keyed by document id. Documents that fail
        // conversion are dropped, so the map can hold fewer than 20 entries.
        rideListener = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("DriverRideConsoleVM", "Error en listener de Geohash:", error)
                _uiState.update { it.copy(isSearching = false, errorMessage = "Error: ${error.localizedMessage}") }
                return@addSnapshotListener
            }
            if (snapshot == null) return@addSnapshotListener

            val validRequests = snapshot.documents.mapNotNull { doc ->
                try {
                    doc.toObject(PrivateRideRequest::class.java)
                } catch (e: Exception) {
                    Log.e("DriverRideConsoleVM", "Error convirtiendo doc ${doc.id}", e)
                    null
                }?.let { doc.id to it }
            }.toMap()

            Log.i("DriverRideConsoleVM", "Recibidas ${validRequests.size} solicitudes VÁLIDAS en el área.")
            _uiState.update { it.copy(nearbyRequests = validRequests, isSearching = false) }
        }
    }

    private fun stopListeningForRides() {
        // Evitamos llamar a remove() múltiples veces si no hay nada que parar
        if (!isListeningForRides) return

        Log.i("DriverRideConsoleVM", "DETENIENDO ESCUCHA de Geohash.")
        rideListener?.remove()
        rideListener = null
        isListeningForRides = false // Reseteamos la bandera
        // Stopping also clears the results, so nothing from an old area stays on screen.
        _uiState.update { it.copy(nearbyRequests = emptyMap(), isSearching = false) }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled on clear, but the Firestore registration is not tied to it
        // and must be removed here.
        stopListeningForRides()
    }
}
