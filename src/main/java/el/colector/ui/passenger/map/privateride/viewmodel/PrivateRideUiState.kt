/*
 * Holds one immutable snapshot of the private-ride screen: the origin and destination as
 * coordinates, resolved addresses and typed text, the chosen vehicle type, the route polyline, the
 * distance, duration and estimated fare, loading and error flags, the request status, and the
 * place autocomplete predictions for each field. As a data class, an updated screen is made with
 * copy(), which changes only the named fields.
 */
package el.colector.ui.passenger.map.privateride.viewmodel

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import el.colector.model.PrivateVehicleType

/**
 * With no arguments this is the empty screen: null means not chosen or not computed yet, empty
 * strings and lists mean nothing entered, and the status starts at IDLE.
 */
data class PrivateRideUiState(
    val isFetchingOriginAddress: Boolean = false,
    val origin: LatLng? = null,
    val originAddress: String = "",
    val originInputText: String = "",
    val destination: LatLng? = null,
    val destinationAddress: String = "",
    val destinationInputText: String = "",
    val vehicleType: PrivateVehicleType? = null,
    val routePolylinePoints: List<LatLng> = emptyList(),
    val distanceText: String? = null,
    val durationText: String? = null,
    val estimatedFare: Double? = null,
    val isLoadingRouteAndFare: Boolean = false,

    val isLoading: Boolean = false,
    val isLoadingPredictions: Boolean = false,
    val errorMessage: String? = null,
    val generalFareErrorMessage: String? = null,

    val requestStatus: RideRequestStatus = RideRequestStatus.IDLE,
    val originPredictions: List<AutocompletePrediction> = emptyList(),
    val showOriginPredictions: Boolean = false,
    val destinationPredictions: List<AutocompletePrediction> = emptyList(),
    val showDestinationPredictions: Boolean = false
)
