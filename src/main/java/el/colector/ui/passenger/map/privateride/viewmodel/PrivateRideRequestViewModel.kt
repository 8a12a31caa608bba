package el.colector.ui.passenger.map.privateride.viewmodel

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.DirectionsApi
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import el.colector.di.ApiModule
import el.colector.model.PrivateVehicleType
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * State of the private ride request screen: vehicle type, origin and destination, the places
 * predicted for the typed text, and the route with its fare. The request itself is submitted
 * through MainViewModel.
 */
@HiltViewModel
class PrivateRideRequestViewModel @Inject constructor(
    @ApplicationContext private val applicationContext: Context,
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth
) : ViewModel() {

    private val _uiState = MutableStateFlow(PrivateRideUiState())
    val uiState: StateFlow<PrivateRideUiState> = _uiState.asStateFlow()

    /** Predictions come from the platform Geocoder, built on first use. */
    internal val geocoder: Geocoder by lazy { Geocoder(applicationContext) }

    /** Directions, through the same settings the app's GeoApiContext has. */
    private val geoApiContext by lazy { ApiModule.provideGeoApiContext(applicationContext) }

    // Only the latest text is searched; a search still running for older text is cancelled.
    private var predictionJob: Job? = null

    fun setVehicleType(vehicleType: PrivateVehicleType) {
        _uiState.update { it.copy(vehicleType = vehicleType) }
    }

    /** The pickup point, with its address shown in the origin field. */
    fun setOrigin(latLng: LatLng, address: String) {
        _uiState.update {
            it.copy(origin = latLng, originAddress = address, originInputText = address, showOriginPredictions = false)
        }
    }

    /** The destination picked on the main map, with its reverse-geocoded address. */
    fun setDestinationFromMapClick(address: String, point: LatLng) {
        _uiState.update {
            it.copy(destination = point, destinationAddress = address, destinationInputText = address, showDestinationPredictions = false)
        }
    }

    /** Typing drops the origin picked before and lists the places matching the new text. */
    fun onOriginQueryChanged(text: String) {
        _uiState.update { it.copy(originInputText = text, origin = null, originAddress = "", showOriginPredictions = true) }
        searchPredictions(text, isOrigin = true)
    }

    /** Typing drops the destination picked before and lists the places matching the new text. */
    fun onDestinationQueryChanged(text: String) {
        _uiState.update { it.copy(destinationInputText = text, destination = null, destinationAddress = "", showDestinationPredictions = true) }
        searchPredictions(text, isOrigin = false)
    }

    fun onOriginPredictionSelected(prediction: AutocompletePrediction) {
        setOrigin(prediction.latLng(), prediction.getFullText(null).toString())
        _uiState.update { it.copy(originPredictions = emptyList()) }
    }

    fun onDestinationPredictionSelected(prediction: AutocompletePrediction) {
        val address = prediction.getFullText(null).toString()
        _uiState.update {
            it.copy(
                destination = prediction.latLng(), destinationAddress = address, destinationInputText = address,
                destinationPredictions = emptyList(), showDestinationPredictions = false
            )
        }
    }

    private fun searchPredictions(text: String, isOrigin: Boolean) {
        predictionJob?.cancel()
        if (text.isBlank()) {
            _uiState.update { if (isOrigin) it.copy(originPredictions = emptyList()) else it.copy(destinationPredictions = emptyList()) }
            return
        }
        predictionJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingPredictions = true) }
            val predictions = withContext(Dispatchers.IO) { addressesFor(text) }.filter { it.hasLatitude() && it.hasLongitude() }.map { address ->
                val fullText = address.getAddressLine(0) ?: text
                // Google's Places server can't be had: the place id carries the Geocoder's point.
                AutocompletePrediction.builder("${address.latitude},${address.longitude}")
                    .setPrimaryText(address.featureName ?: fullText)
                    .setSecondaryText(address.locality ?: "")
                    .setFullText(fullText)
                    .build()
            }
            _uiState.update {
                if (isOrigin) it.copy(originPredictions = predictions, isLoadingPredictions = false)
                else it.copy(destinationPredictions = predictions, isLoadingPredictions = false)
            }
        }
    }

    /** Up to five places named like [text]; none when the Geocoder fails. */
    private suspend fun addressesFor(text: String): List<Address> = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            suspendCancellableCoroutine { continuation ->
                geocoder.getFromLocationName(text, 5, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = continuation.resume(addresses)
                    override fun onError(errorMessage: String?) = continuation.resume(emptyList())
                })
            }
        } else {
            @Suppress("DEPRECATION")
            geocoder.getFromLocationName(text, 5) ?: emptyList()
        }
    } catch (e: Exception) {
        Log.e("PrivateRideRequestVM", "Error buscando lugares para '$text'", e)
        emptyList()
    }

    private fun AutocompletePrediction.latLng(): LatLng {
        val (lat, lng) = placeId.split(',').map { it.toDouble() }
        return LatLng(lat, lng)
    }

    /**
     * Asks Directions for the route from origin to destination and shows its line, distance and
     * time. Gives the distance in meters for the fare, or null when there is no route.
     */
    suspend fun calculateRoute(): Double? {
        val state = _uiState.value
        val origin = state.origin ?: return null
        val destination = state.destination ?: return null
        _uiState.update {
            it.copy(
                requestStatus = RideRequestStatus.CALCULATING_ROUTE_FARE, isLoadingRouteAndFare = true,
                routePolylinePoints = emptyList(), distanceText = null, durationText = null, estimatedFare = null,
                generalFareErrorMessage = null, errorMessage = null
            )
        }
        val legAndPoints = try {
            withContext(Dispatchers.IO) {
                val result = DirectionsApi.newRequest(geoApiContext)
                    .origin(com.google.maps.model.LatLng(origin.latitude, origin.longitude))
                    .destination(com.google.maps.model.LatLng(destination.latitude, destination.longitude))
                    .await()
                result.routes.firstOrNull()?.let { route ->
                    route.legs.first() to route.overviewPolyline.decodePath().map { LatLng(it.lat, it.lng) }
                }
            }
        } catch (e: Exception) {
            Log.e("PrivateRideRequestVM", "Error al obtener la ruta de Directions", e)
            null
        }
        if (legAndPoints == null) {
            _uiState.update {
                it.copy(
                    requestStatus = RideRequestStatus.ERROR_CALCULATING_ROUTE_FARE, isLoadingRouteAndFare = false,
                    generalFareErrorMessage = "No se pudo calcular la ruta."
                )
            }
            return null
        }
        val (routeLeg, points) = legAndPoints
        _uiState.update {
            it.copy(routePolylinePoints = points, distanceText = routeLeg.distance.humanReadable, durationText = routeLeg.duration.humanReadable)
        }
        return routeLeg.distance.inMeters.toDouble()
    }

    /** The fare for the route; without one, [errorMessage] says why. */
    fun setFare(fare: Double?, errorMessage: String?) {
        _uiState.update {
            if (fare != null) {
                it.copy(estimatedFare = fare, isLoadingRouteAndFare = false, requestStatus = RideRequestStatus.ROUTE_FARE_CALCULATED)
            } else {
                it.copy(
                    isLoadingRouteAndFare = false, requestStatus = RideRequestStatus.ERROR_CALCULATING_ROUTE_FARE,
                    generalFareErrorMessage = errorMessage ?: "No se pudo calcular la tarifa."
                )
            }
        }
    }

    /** Back to the starting state, for the next request. */
    fun resetState() {
        _uiState.value = PrivateRideUiState()
    }
}
