package el.colector.ui.driver

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.data.repository.AuthRepository
import el.colector.model.DriverStatus
import el.colector.ui.navigation.AppDestinations
import el.colector.UiEvent
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Rating is disabled: creating this ViewModel only resets driver status and sends the user back to
 * main_screen.
 */
@HiltViewModel
class TripRatingViewModel @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val authRepository: AuthRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val _uiState = MutableStateFlow(TripRatingUiState())
    val uiState: StateFlow<TripRatingUiState> = _uiState.asStateFlow()

    // A channel holds the event until the screen collects it, even when init sends it first.
    private val _uiEvent = Channel<UiEvent>()
    val uiEvent = _uiEvent.receiveAsFlow()

    private val tripId: String = savedStateHandle.get<String>(AppDestinations.TRIP_ID_ARG) ?: ""

    init {
        // La lógica de calificación está desactivada. Volver al menú de forma segura.
        Log.w("TripRatingVM", "TripRatingViewModel invocado, pero la calificación está desactivada. Navegando de vuelta.")
        viewModelScope.launch {
            // ensureDriverIsOnline launches its own coroutine, so the navigate event is emitted
            // without waiting for the Firestore read or write.
            ensureDriverIsOnline() // Llamada de seguridad para poner al conductor en online
            _uiEvent.send(UiEvent.Navigate(AppDestinations.MAIN_SCREEN))
        }
    }

    // Función de seguridad para poner al conductor en ONLINE
    private fun ensureDriverIsOnline() {
        viewModelScope.launch {
            // Read failures are logged and not rethrown.
            try {
                val userId = authRepository.getCurrentUserId()
                // With no signed-in user nothing is written, and navigation still happens.
                if (userId != null) {
                    val userDocRef = firestore.collection("users").document(userId)
                    val userDoc = userDocRef.get().await() // Usar await() de kotlinx-coroutines-play-services
                    val currentUserRole = userDoc.getString("role")

                    // Only these two roles get statusDetail set, and other or missing roles are
                    // left unchanged.
                    if (currentUserRole == "MOTORCYCLE" || currentUserRole == "DRIVER") { 
                        userDocRef.update("statusDetail", DriverStatus.ONLINE.toStringForFirestore())
                        Log.i("TripRatingVM", "Seguro: Conductor $userId puesto en estado ONLINE.")
                    }
                }
            } catch (e: Exception) { // Captura genérica por si await() lanza una excepción o falla la red
                Log.e("TripRatingVM", "Error en ensureDriverIsOnline", e)
            }
        }
    }

    /**
     * Only logs, and no rating is stored.
     */
    fun submitRating(rating: Int, comment: String) {
        Log.w("TripRatingVM", "submitRating llamado, pero la función está desactivada.")
    }

    private fun loadTripDetailsAndUserToRate() {
        Log.d("TripRatingVM", "loadTripDetailsAndUserToRate llamado, pero la función está desactivada.")
    }
}
