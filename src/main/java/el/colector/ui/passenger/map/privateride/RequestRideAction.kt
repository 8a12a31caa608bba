/*
 * Turns a snapshot of the private-ride UI state into a ride-request event for MainViewModel,
 * sending it only when origin, destination, vehicle type and estimated fare are all set, and
 * logging an error otherwise.
 */
package el.colector.ui.passenger.map.privateride

import android.util.Log

import el.colector.MainViewModel
import el.colector.ui.main.MainMapEvent
import el.colector.ui.passenger.map.privateride.viewmodel.PrivateRideUiState

internal class RequestRideAction(
    private val currentUiState: PrivateRideUiState,
    private val mainViewModel: MainViewModel,
) {
    operator fun invoke() {
        Log.d("RPRS_Controls", "Confirmar Solicitud con datos. Llamando a MainViewModel.")
        // Copying the state into locals lets the null check below smart-cast them to non-null for
        // the event; addresses are passed as they are, unchecked.
        val origin = currentUiState.origin
        val destination = currentUiState.destination
        val vehicleType = currentUiState.vehicleType
        val fare = currentUiState.estimatedFare
        if (origin != null && destination != null && vehicleType != null && fare != null) {
            mainViewModel.onEvent(
                MainMapEvent.SubmitRideRequest(
                    origin,
                    currentUiState.originAddress,
                    destination,
                    currentUiState.destinationAddress,
                    vehicleType,
                    fare
                )
            )
        } else {
            Log.e("RPRS_Controls", "Intento de enviar solicitud con datos incompletos...")
        }
    }
}
