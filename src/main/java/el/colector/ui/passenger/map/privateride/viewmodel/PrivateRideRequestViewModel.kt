package el.colector.ui.passenger.map.privateride.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import el.colector.model.PrivateVehicleType
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State of the private ride request screen: vehicle type, origin and destination. The request
 * itself is submitted through MainViewModel.
 */
@HiltViewModel
class PrivateRideRequestViewModel @Inject constructor(
    @ApplicationContext private val applicationContext: Context,
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth
) : ViewModel() {

    private val _uiState = MutableStateFlow(PrivateRideUiState())
    val uiState: StateFlow<PrivateRideUiState> = _uiState.asStateFlow()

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

    /** Back to the starting state, for the next request. */
    fun resetState() {
        _uiState.value = PrivateRideUiState()
    }
}
