/*
 * Invoking this function object submits the captured incident type and location through the view
 * model, then clears the shared confirmation state.
 */
package el.colector.features.incident_reporting

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import el.colector.model.IncidentType

internal class ConfirmReportAction(
    private val viewModel: IncidentReportingViewModel,
    private val incidentToConfirm: IncidentType,
    private val reportLocation: GeoPoint,
    private val confirmationState: MutableState<Pair<IncidentType, GeoPoint>?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitReport(incidentToConfirm, reportLocation)
        // Cleared only after submitReport returns, so the pending pair stays set if that call
        // throws.
        confirmationState.value = null
    }
}
