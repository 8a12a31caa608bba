/*
 * Invoking this function object cancels a pending report confirmation by nulling the shared state
 * holding its incident type and location.
 */
package el.colector.features.incident_reporting

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import el.colector.model.IncidentType

internal class ClearConfirmationAction(
    private val confirmationState: MutableState<Pair<IncidentType, GeoPoint>?>,
) : () -> Unit {
    override fun invoke() {
        confirmationState.value = null
    }
}
