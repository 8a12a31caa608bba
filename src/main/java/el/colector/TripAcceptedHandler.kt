/*
 * Runs when a trip has been accepted. It logs the trip, then emits a navigation event to that
 * trip's ride detail screen in the view model's coroutine scope.
 */
package el.colector

import android.util.Log

import androidx.lifecycle.viewModelScope

import el.colector.model.Trip
import el.colector.ui.navigation.Screen

import kotlinx.coroutines.launch

internal class TripAcceptedHandler(
    private val tripToAccept: Trip, // Pasamos el viaje que se intentó aceptar
    private val viewModel: MainViewModel
) : (Void?) -> Unit { // El resultado (Void) no trae datos útiles

    override fun invoke(void: Void?) {
        Log.i("MainViewModel", "Viaje ${tripToAccept.id} aceptado con éxito en Firestore.")

        viewModel.viewModelScope.launch {
            Log.d(
                "MainViewModel",
                "Emitiendo evento NavigateToRideDetail para el viaje ID: ${tripToAccept.id}"
            )
            // The `!!` throws inside the launched coroutine if the trip's id is null, and no event
            // is emitted.
            viewModel._navigateToScreen.emit(Screen.NavigateToRideDetail(tripToAccept.id!!))
        }
    }
}
