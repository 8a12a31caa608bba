package el.colector.features.incident_reporting

/**
 * The view model moves Idle to Loading, then to Success or Error, and reset returns it to Idle.
 */
sealed class IncidentReportUiState {
    object Idle : IncidentReportUiState() // Estado inicial o después de un reset
    object Loading : IncidentReportUiState() // Enviando el reporte
    data class Success(val message: String) : IncidentReportUiState() // Reporte enviado con éxito
    data class Error(val message: String) : IncidentReportUiState() // Error al enviar el reporte
}
