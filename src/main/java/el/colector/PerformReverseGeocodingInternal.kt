/*
 * Turns a map coordinate into UI state on the view model, by one of two paths. For a destination
 * selection, it sets a loading flag and then reverse-geocodes the point on the IO dispatcher. It
 * ends with a named destination, a coordinate-based fallback destination with error messages, or
 * no destination if an exception is thrown. Any other selection does no geocoding and only records
 * the point. Every path writes through `_uiState.update` and clears the previously selected
 * destination.
 */
package el.colector

import android.util.Log

import com.google.android.gms.maps.model.LatLng

import el.colector.ui.main.PlaceDetail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.performReverseGeocodingInternal(isDestinationSelection: Boolean, latLng: LatLng) {
    if (isDestinationSelection) {
        // Clears the old destination and errors before the lookup starts, so the UI shows loading
        // instead of a stale result.
        _uiState.update { it.copy(isLoadingSelectedDestinationDetails = true, generalErrorMessage = null, selectedDestination = null, pathfindingError = null) }
        Log.d("MainViewModel", "performReverseGeocodingInternal (isDestinationSelection=true): Iniciando para: $latLng")
        try {
            // The geocoder call blocks, so it runs on the IO dispatcher, and it asks for a single
            // result.
            val addresses = withContext(Dispatchers.IO) { geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1) }
            if (addresses?.isNotEmpty() == true) {
                val address = addresses[0]
                // The name is the first non-null value among featureName, thoroughfare and
                // locality, with a fixed default as the last resort.
                var placeName = address.featureName ?: address.thoroughfare ?: address.locality ?: "Ubicación en mapa"
                val fullAddress = address.getAddressLine(0) ?: "Lat: ${"%.5f".format(latLng.latitude)}, Lng: ${"%.5f".format(latLng.longitude)}"

                // Coordinates are appended to names that say little on their own: the default, or
                // a bare street number or street. For example, featureName "12" equal to
                // subThoroughfare "12" becomes "12 (40.4168, -3.7038)".
                if (placeName == "Ubicación en mapa" || placeName.equals(address.subThoroughfare, ignoreCase = true) || placeName.equals(address.thoroughfare, ignoreCase = true)) placeName = "$placeName (${"%.4f".format(latLng.latitude)}, ${"%.4f".format(latLng.longitude)})"
                Log.i("MainViewModel", "performReverseGeocodingInternal (Dest): Éxito. Nombre: $placeName, Dirección: $fullAddress")
                // The id embeds the raw latitude and longitude, so distinct points get distinct
                // ids.
                val newPlaceDetail = PlaceDetail(
                    "map_geocoded_dest_${latLng.latitude}_${latLng.longitude}", null,
                    name = placeName, address = fullAddress, latLng = latLng
                )
                // Success clears the long-press and map-point markers and copies the place name
                // into the search query.
                _uiState.update { it.copy(isLoadingSelectedDestinationDetails = false, generalErrorMessage = null, longPressedMapLocation = null, selectedMapPoint = null, currentSearchQuery = placeName, selectedDestination = newPlaceDetail) }
            } else {
                Log.w("MainViewModel", "performReverseGeocodingInternal (Dest): No se encontraron direcciones para $latLng")
                val fallbackPlaceName = "Punto en el mapa (${"%.4f".format(latLng.latitude)}, ${"%.4f".format(latLng.longitude)})"
                val fallbackAddress = "Lat: ${"%.5f".format(latLng.latitude)}, Lng: ${"%.5f".format(latLng.longitude)}"
                // When no address is found, a destination is still set from the coordinates,
                // alongside the two error messages.
                val fallbackPlace = PlaceDetail(id = "map_fallback_dest_${latLng.latitude}_${latLng.longitude}", placeId = "map_fallback_dest_${latLng.latitude}_${latLng.longitude}", name = fallbackPlaceName, address = fallbackAddress, latLng = latLng)
                _uiState.update { it.copy(isLoadingSelectedDestinationDetails = false, generalErrorMessage = "No se pudo encontrar una dirección para este punto.", longPressedMapLocation = null, selectedMapPoint = null, pathfindingError = "No se pudo encontrar una dirección detallada para este punto.", selectedDestination = fallbackPlace) }
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "performReverseGeocodingInternal (Dest): Error inesperado general", e)
            _uiState.update { it.copy(isLoadingSelectedDestinationDetails = false, generalErrorMessage = "Error al procesar la selección del destino.", longPressedMapLocation = null, selectedMapPoint = null, pathfindingError = null, selectedDestination = null) }
        }
    } else {
        Log.d("MainViewModel", "performReverseGeocodingInternal (isDestinationSelection=false): Iniciando para: $latLng. Esto es para un long click general.")
        // Stores the same point as both the long-pressed location and the selected map point, and
        // drops any selected destination.
        _uiState.update { currentState ->
            currentState.copy(
                generalErrorMessage = null,
                longPressedMapLocation = latLng,
                selectedMapPoint = latLng,
                pathfindingError = null,
                selectedDestination = null
            )
        }
        Log.i("MainViewModel", "performReverseGeocodingInternal (General): Punto $latLng guardado como longPressedMapLocation/selectedMapPoint.")
    }
}
