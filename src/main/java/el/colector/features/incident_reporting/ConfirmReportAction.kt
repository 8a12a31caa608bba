package el.colector.features.incident_reporting

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import el.colector.model.IncidentType

internal class ConfirmReportAction(
    private val viewModel: IncidentReportingViewModel,
    private val incidentToConfirm: IncidentType,
    private val actualLocation: GeoPoint,
    private val confirmationData: MutableState<Pair<IncidentType, GeoPoint>?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitReport(incidentToConfirm, actualLocation)
        // Cleared after submitting; the incident and location were captured at construction, so
        // this reset never changes what gets sent.
        confirmationData.value = null
    }
}
