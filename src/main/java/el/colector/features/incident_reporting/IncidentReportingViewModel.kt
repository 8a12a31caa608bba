/*
 * Sends an incident report for the signed-in Firebase user and publishes its progress through a
 * StateFlow that only this class writes. submitReport sets Loading, then ends in Error when no
 * user is signed in, or in Success or Error depending on the repository result. resetUiState puts
 * the state back to Idle for the next report.
 */
package el.colector.features.incident_reporting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.data.repository.IncidentRepository
import el.colector.model.IncidentType
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class IncidentReportingViewModel @Inject constructor(
    private val incidentRepository: IncidentRepository,
    private val firebaseAuth: FirebaseAuth // Para obtener el UID del usuario actual
) : ViewModel() {

    private val _uiState = MutableStateFlow<IncidentReportUiState>(IncidentReportUiState.Idle)
    val uiState: StateFlow<IncidentReportUiState> = _uiState.asStateFlow()

    fun submitReport(incidentType: IncidentType, currentLocation: GeoPoint) {
        viewModelScope.launch {
            // Loading is set before the user check, so even an unauthenticated attempt briefly
            // shows as loading.
            _uiState.value = IncidentReportUiState.Loading
            val userId = firebaseAuth.currentUser?.uid

            if (userId == null) {
                _uiState.value = IncidentReportUiState.Error("Usuario no autenticado.")
                return@launch
            }

            // The enum name is sent as the type string, e.g. ACCIDENT rather than its display name
            // Accidente. On failure, the result's exception message is embedded in the error text.
            incidentRepository.submitIncident(
                reporterUserId = userId,
                incidentTypeString = incidentType.name, // Guardamos el nombre del enum
                currentLocation = currentLocation
            ).fold(
                onSuccess = {
                    _uiState.value = IncidentReportUiState.Success("¡Reporte enviado con éxito!")
                },
                onFailure = { exception ->
                    _uiState.value = IncidentReportUiState.Error("Error al enviar reporte: ${exception.message}")
                }
            )
        }
    }

    // Para reiniciar el estado después de mostrar un mensaje o cerrar el diálogo
    fun resetUiState() {
        _uiState.value = IncidentReportUiState.Idle
    }
}
