/*
 * Reverse-geocodes a UI state's user location into at most one address; userLocation must be
 * non-null.
 */
package el.colector

import android.location.Address
import el.colector.ui.main.MainMapUiState

internal suspend fun MainViewModel.lookupUserAddresses(updatedUiState: MainMapUiState): List<Address>? {
    return geocoder.getFromLocation(
        updatedUiState.userLocation!!.latitude,
        updatedUiState.userLocation!!.longitude,
        1
    )
}
