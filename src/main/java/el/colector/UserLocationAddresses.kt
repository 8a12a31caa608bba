package el.colector

import android.location.Address
import el.colector.ui.main.MainMapUiState

// esta función devolverá la lista de direcciones
private suspend fun MainViewModel.geocodeUserLocation(updatedUiState: MainMapUiState): List<Address>? =
    geocoder.getFromLocation(
        updatedUiState.userLocation!!.latitude,
        updatedUiState.userLocation!!.longitude,
        1,
    )
