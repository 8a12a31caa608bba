package el.colector.ui.main

import android.location.Address
import com.google.android.gms.maps.model.LatLng

fun Address.toPlaceDetail(): PlaceDetail {
    // Null unless both latitude and longitude are set.
    val coordinates = if (hasLatitude() && hasLongitude()) {
        LatLng(latitude, longitude)
    } else {
        null
    }

    // Intenta obtener un nombre más descriptivo que solo la calle.
    // featureName a veces es el nombre del lugar si no es una calle.
    val placeName = featureName ?: locality ?: subAdminArea ?: adminArea ?: getAddressLine(0)

    // Id falls back to the coordinates text, then the current time, so that id differs on every
    // call.
    return PlaceDetail(
        id = url ?: coordinates?.toString() ?: System.currentTimeMillis().toString(),
        name = placeName ?: "Ubicación Desconocida",
        address = getAddressLine(0) // Dirección más completa
            ?: coordinates?.let { "Lat: %.5f, Lng: %.5f".format(it.latitude, it.longitude) }
            ?: "Dirección no disponible",
        latLng = coordinates
    )
}
