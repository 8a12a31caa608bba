package el.colector

import android.location.Address
import el.colector.ui.main.MainMapEvent

// esta función devolverá la lista de direcciones
private suspend fun MainViewModel.geocodeMapClick(event: MainMapEvent.MapClicked): List<Address>? {
    // At most one address is requested for the tapped coordinates.
    return geocoder.getFromLocation(event.latLng.latitude, event.latLng.longitude, 1)
}
