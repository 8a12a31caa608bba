/*
 * Chooses the label drawn inside a row from the request status in a PrivateRideUiState snapshot.
 * Both in-progress states show a small spinner and then a text, the pending and error states show
 * fixed texts, and any other status falls through to the confirm label.
 */
package el.colector.ui.passenger.map.privateride

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import el.colector.ui.passenger.map.privateride.viewmodel.PrivateRideUiState
import el.colector.ui.passenger.map.privateride.viewmodel.RideRequestStatus

internal class RequestRideLabelContent(
    private val localUiState: PrivateRideUiState,
) {
    @Composable
    operator fun RowScope.invoke() {
        when (localUiState.requestStatus) {
            RideRequestStatus.CALCULATING_ROUTE_FARE, RideRequestStatus.CREATING_REQUEST_IN_FIRESTORE -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
                androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                // This branch serves both busy states, so the status is checked again to pick the
                // text.
                Text(if (localUiState.requestStatus == RideRequestStatus.CALCULATING_ROUTE_FARE) "Calculando..." else "Confirmando...")
            }

            RideRequestStatus.REQUEST_CREATED_PENDING_DRIVER -> Text("Buscando Conductor...")
            RideRequestStatus.ERROR_CALCULATING_ROUTE_FARE -> Text("Reintentar Cálculo de Tarifa")
            // A null vehicle type falls back to a generic word, here and in the confirm label.
            RideRequestStatus.ERROR_CREATING_REQUEST -> Text("Reintentar Solicitud de ${localUiState.vehicleType?.displayName ?: "Viaje"}")
            else -> Text("Confirmar Solicitud de ${localUiState.vehicleType?.displayName ?: "Viaje"}")
        }
    }
}
