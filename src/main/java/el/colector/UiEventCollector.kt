/*
 * Applies UI events from the view model. NavigateUp pops the back stack and resets the private
 * ride request state, Navigate goes to a route, and ShowToast shows a long toast.
 */
package el.colector

import kotlinx.coroutines.flow.FlowCollector

internal class UiEventCollector(
    private val mainActivity: MainActivity
) : FlowCollector<UiEvent> {
    override suspend fun emit(event: UiEvent) {
        // Any other event type is ignored.
        if (event is UiEvent.NavigateUp) {
            android.util.Log.i("MainActivity_UiEvent", "Recibido UiEvent.NavigateUp desde MainViewModel.")
            mainActivity.navController.popBackStack()
            android.util.Log.d("MainActivity_UiEvent", "navController.popBackStack() ejecutado.")
            // The reset runs only for NavigateUp, so a Navigate event leaves that state as it is.
            mainActivity.privateRideViewModel.resetState()
            android.util.Log.i("MainActivity_UiEvent", "¡RESET REALIZADO! Estado de PrivateRideRequestViewModel reseteado.")
        } else if (event is UiEvent.Navigate) {
            mainActivity.navController.navigate(event.route)
        } else if (event is UiEvent.ShowToast) {
            android.widget.Toast.makeText(mainActivity.applicationContext, event.message, android.widget.Toast.LENGTH_LONG).show()
        }
    }

}
