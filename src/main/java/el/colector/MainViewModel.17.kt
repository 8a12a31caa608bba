package el.colector

import android.app.Application
import android.location.Location
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint
import el.colector.model.PrivateVehicleType
import el.colector.ui.main.MainMapUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

open class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()

    private val _uiState = MutableStateFlow(MainMapUiState())

    private val _isPrivateRideNavigationInitiated = MutableStateFlow(false)

    private fun handleConfirmRideRequestDetails() {
        viewModelScope.launch {
            // The state is read once, so a destination or vehicle chosen while this coroutine runs
            // does not change this calculation.
            val currentS = _uiState.value
            val originLatLng = currentS.userLocation
            val destinationPlaceDetail = currentS.selectedDestination
            val vehicleTypeForFareCalc = currentS.selectedVehicleTypeForRide

            Log.d("MainViewModel", "Confirmando detalles: Origen=$originLatLng, Destino=${destinationPlaceDetail?.name}, Vehículo (PrivateType)=$vehicleTypeForFareCalc")

            // Every early return lowers both calculating flags, so a rejected request never leaves
            // a loading indicator stuck on.
            if (originLatLng == null) {
                _uiState.update {
                    it.copy(
                        generalErrorMessage = "No se pudo obtener tu ubicación para calcular la tarifa.",
                        isCalculatingFare = false,
                        isCalculatingAllOffers = false
                    )
                }
                return@launch
            }

            val destinationLatLng = destinationPlaceDetail?.latLng
            if (destinationLatLng == null) {
                _uiState.update {
                    it.copy(
                        generalErrorMessage = "Por favor, selecciona un destino válido para calcular la tarifa.",
                        isCalculatingFare = false,
                        isCalculatingAllOffers = false
                    )
                }
                return@launch
            }

            // NONE is rejected just like null, each with its own message, so the fare calculation
            // only receives a concrete vehicle type.
            if (vehicleTypeForFareCalc == null || vehicleTypeForFareCalc == PrivateVehicleType.NONE) {
                val errorMsg = if (vehicleTypeForFareCalc == null) {
                    "Error: Tipo de vehículo no especificado para calcular la tarifa."
                } else {
                    "Error: El tipo de vehículo 'NONE' no es válido para calcular la tarifa."
                }
                _uiState.update {
                    it.copy(
                        generalErrorMessage = errorMsg,
                        isCalculatingFare = false,
                        isCalculatingAllOffers = false
                    )
                }
                Log.e("MainViewModel", "Error en tipo de vehículo para tarifa: $vehicleTypeForFareCalc")
                return@launch
            }

            // The old fare is cleared before calculating, so a fare from an earlier destination or
            // vehicle is never shown as the new one.
            _uiState.update {
                it.copy(
                    isCalculatingFare = true,
                    estimatedFare = null,
                    generalErrorMessage = null,
                    isCalculatingAllOffers = true
                )
            }

            try {
                // The provider strings only label these Location objects; only the coordinates
                // matter for distanceTo.
                val originLocation = Location("origin")
                originLocation.latitude = originLatLng.latitude
                originLocation.longitude = originLatLng.longitude

                val destinationLocation = Location("destination")
                destinationLocation.latitude = destinationLatLng.latitude
                destinationLocation.longitude = destinationLatLng.longitude

                // distanceTo gives the Float distance in meters between the two points; it is
                // widened to Double for the fare call.
                val distanceInMeters = originLocation.distanceTo(destinationLocation).toDouble()
                Log.d("MainViewModel", "Distancia calculada: $distanceInMeters metros")

                // Identical origin and destination give 0 m, which is rejected here rather than
                // priced.
                if (distanceInMeters <= 0) {
                    _uiState.update {
                        it.copy(
                            generalErrorMessage = "No se pudo calcular la distancia o es inválida.",
                            isCalculatingFare = false,
                            isCalculatingAllOffers = false
                        )
                    }
                    return@launch
                }

                val calculatedFareForMainDisplay = calculateFareByDistanceRanges(
                    distanceInMeters,
                    vehicleTypeForFareCalc,
                    false,
                    false
                )

                Log.d("MainViewModel", "Tarifa calculada por calculateFareByDistanceRanges: $calculatedFareForMainDisplay")

                if (calculatedFareForMainDisplay != null) {
                    _uiState.update {
                        it.copy(
                            isCalculatingFare = false,
                            estimatedFare = calculatedFareForMainDisplay
                        )
                    }
                } else {
                    // The message is read before this update; any message already in state is kept
                    // and the generic text only fills an empty slot. It was cleared when the
                    // calculating flags were raised, so a non-null value here was set after that
                    // point.
                    val existingErrorMessage = _uiState.value.generalErrorMessage
                    _uiState.update {
                        it.copy(
                            generalErrorMessage = existingErrorMessage ?: "No se pudo calcular la tarifa para la ruta y vehículo seleccionados.",
                            isCalculatingFare = false,
                            estimatedFare = null,
                            isCalculatingAllOffers = false
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error durante el cálculo de tarifa o preparación de datos", e)
                _uiState.update {
                    it.copy(
                        generalErrorMessage = "Ocurrió un error al calcular la tarifa. (${e.localizedMessage})",
                        isCalculatingFare = false,
                        estimatedFare = null,
                        isCalculatingAllOffers = false
                    )
                }
            }
        }
    }


    /**
     * Requires a signed-in user. The fare is forwarded exactly as given, and the LatLng points
     * become Firestore GeoPoints.
     */
    private fun handleSubmitRideRequest(
        origin: LatLng,
        originAddress: String,
        destination: LatLng,
        destinationAddress: String,
        vehicleType: PrivateVehicleType,
        estimatedFare: Double
    ) {
        val currentUser = firebaseAuth.currentUser
        // Without a user only the error message is set; no other ride state is changed.
        if (currentUser == null) {
            _uiState.update { it.copy(generalErrorMessage = "Error: Usuario no autenticado.") }
            return
        }
        createPrivateRideRequest(
            origin = GeoPoint(origin.latitude, origin.longitude),
            originAddress = originAddress,
            destination = GeoPoint(destination.latitude, destination.longitude),
            destinationAddress = destinationAddress,
            vehicleType = vehicleType,
            estimatedFare = estimatedFare
        )
    }

    /**
     * Listeners and the ride status observer are stopped here, so they do not outlive the
     * ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        Log.d("MainViewModel", "MainViewModel: onCleared() llamado.")
        cancelAllFirestoreListeners()
        stopListeningToRideStatus()
    }

    fun userInitiatedSignOut() {
        Log.d("MainViewModel", "MainViewModel: Usuario inició logout.")
        // Only the Firebase session ends here; the UI state in this ViewModel is left as it is.
        firebaseAuth.signOut()
    }

    private fun handleExitRideRequestModeInternal() {
        Log.i("MainViewModel", "[MODO URGENTE] LIMPIEZA TOTAL Y ATÓMICA: Reseteando todos los estados.")
        // The navigation flag is a separate flow from the UI state, so it has to be reset on its
        // own.
        _isPrivateRideNavigationInitiated.value = false
        Log.d("MainViewModel", "BANDERA DE NAVEGACIÓN RESETEADA: _isPrivateRideNavigationInitiated = false")

        // A single copy replaces every field at once, so collectors never see a partly reset ride
        // state.
        _uiState.update{
            it.copy(
                userLocationError = null, generalErrorMessage = null,
                isPrivateRideRequestModeActive = false, activePrivateRideRequest = null, isWaitingForDriverAssignment = false,
                isCalculatingFare = false, estimatedFare = null, privateRideRequestError = null,
                isCalculatingAllOffers = false,
                selectedDestination = null, selectedVehicleTypeForRide = null, currentRideId = null,
                searchQuery = "", searchResults = emptyList(), routePolylinePoints = emptyList(),
                isSubmittingRideRequest = false, isRideRequestSheetVisible = false, isRouteVisible = false,
            )
        }
    }

    fun handlePermissionsResultInternal(fineLocationGranted: Boolean, coarseLocationGranted: Boolean) {
        Log.d("MainViewModel", "Resultado de permisos: Fine=$fineLocationGranted, Coarse=$coarseLocationGranted")
        // hasLocationPermission follows fine location only. Coarse-only access still fetches the
        // location below, with a softer message asking for precise access.
        _uiState.update { currentState ->
            currentState.copy(
                hasLocationPermission = fineLocationGranted,
                hasCoarseLocationPermission = coarseLocationGranted,
                userLocationError = when {
                    fineLocationGranted -> null
                    coarseLocationGranted -> "Para una mejor experiencia, concede ubicación precisa."
                    else -> "Se necesitan permisos de ubicación para la funcionalidad del mapa."
                }
            )
        }

        // Location is fetched whenever either permission is granted; only a double denial skips
        // it.
        if (!fineLocationGranted && !coarseLocationGranted) {
            Log.w("MainViewModel", "Permisos de ubicación DENEGADOS. No se obtendrá la ubicación.")
        } else {
            Log.i("MainViewModel", "Permiso de ubicación CONCEDIDO. Procediendo a obtener ubicación.")
            // Without a pending location error, any general error message is cleared
            if (_uiState.value.userLocationError == null) {
                _uiState.update { it.copy(generalErrorMessage = null) }
            }
            fetchDeviceLocationInternal()
        }
    }

}
