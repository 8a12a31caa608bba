/*
 * Maps a ride-detail event to a navigation emission carrying its ride id.
 */
package el.colector

import android.util.Log
import el.colector.ui.main.MainMapEvent
import el.colector.ui.navigation.Screen

internal suspend fun MainViewModel.navigateToRideDetail(event: MainMapEvent) {
    // The cast throws ClassCastException if any other event is passed.
    event as MainMapEvent.NavigateToRideDetail
    Log.d("MainViewModel", "Evento NavigateToRideDetail recibido. Emitiendo navegación a Screen.NavigateToRideDetail con id: ${event.rideId}")
    _navigateToScreen.emit(Screen.NavigateToRideDetail(event.rideId))
}
