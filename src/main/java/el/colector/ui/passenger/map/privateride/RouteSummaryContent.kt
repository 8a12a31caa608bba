/*
 * Renders the route summary for a private ride request from a PrivateRideUiState snapshot taken
 * when the class is built. While the route and fare are being calculated it shows a spinner and a
 * message; otherwise it lists distance, duration, estimated fare and the fare error, each only
 * when present. To show newer state, a new instance with the new snapshot has to be invoked.
 */
package el.colector.ui.passenger.map.privateride

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import el.colector.ui.passenger.map.privateride.viewmodel.PrivateRideUiState
import el.colector.ui.passenger.map.privateride.viewmodel.RideRequestStatus

internal class RouteSummaryContent(
    private val localUiState: PrivateRideUiState,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
            modifier = androidx.compose.ui.Modifier.padding(top = 8.dp)
        ) {
            // Both conditions must hold for the spinner. Loading with any other status, for
            // example CREATING_REQUEST_IN_FIRESTORE, falls to the else branch and shows whatever
            // summary values exist.
            if (localUiState.isLoadingRouteAndFare && localUiState.requestStatus == RideRequestStatus.CALCULATING_ROUTE_FARE) {
                CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.padding(vertical = 8.dp))
                Text("Calculando ruta y tarifa...", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
            } else {
                // Each line below is shown only when its value is non-null. A failed route
                // calculation clears them, so only the error message is left.
                localUiState.distanceText?.let {
                    Text("Distancia: $it", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                }
                localUiState.durationText?.let {
                    Text("Duración: $it", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                }
                // The first $ is a literal currency sign. "%.2f" formats with the device's default
                // locale, so a fare of 12.5 shows as "$12.50", or as "$12,50" in a locale that
                // uses a decimal comma.
                localUiState.estimatedFare?.let {
                    Text(
                        text = "Tarifa Estimada: $${String.format("%.2f", it)}",
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        modifier = androidx.compose.ui.Modifier.padding(top = 4.dp)
                    )
                }
                localUiState.generalFareErrorMessage?.let {
                    // The fare error is hidden while the request is being created or after
                    // creating it failed. During that stage the summary shows no fare error.
                    if (localUiState.requestStatus != RideRequestStatus.ERROR_CREATING_REQUEST &&
                        localUiState.requestStatus != RideRequestStatus.CREATING_REQUEST_IN_FIRESTORE) {
                        Text(it, color = androidx.compose.material3.MaterialTheme.colorScheme.error, modifier = androidx.compose.ui.Modifier.padding(top = 4.dp), style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
