/*
 * Turns an enter-private-ride event into a set flag plus an emitted vehicle type for navigation.
 */
package el.colector

import android.util.Log
import el.colector.ui.main.MainMapEvent

internal suspend fun MainViewModel.enterPrivateRideMode(event: MainMapEvent) {
    event as MainMapEvent.EnterPrivateRideMode
    Log.d("MainViewModel", "EnterPrivateRideMode: Intentando emitir ${event.vehicleType} a _initiatePrivateRideNavigationEvent.")
    // Set before emitting, so the flag already reads true while emit may suspend.
    _isPrivateRideNavigationInitiated.value = true
    _initiatePrivateRideNavigationEvent.emit(event.vehicleType)
    Log.d("MainViewModel", "EnterPrivateRideMode: Emisión a _initiatePrivateRideNavigationEvent completada para ${event.vehicleType}.")
}
