/*
 * Looks up a place name with the Android Geocoder and returns up to five matching addresses. The
 * caller's search type appears only in the log messages.
 */
package el.colector

import android.location.Address
import android.util.Log

import java.io.IOException

private fun MainViewModel.addressesFromGeocoder(query: String, isDestinationSearch: Boolean): List<Address>? {
    return try {
        @Suppress("DEPRECATION")
        geocoder.getFromLocationName(query, 5)
    } catch (ioe: IOException) {
        Log.e("MainViewModel", "performSearchInternal: IOException para '$query' (isDestinationSearch: $isDestinationSearch)", ioe)
        throw ioe
    } catch (iae: IllegalArgumentException) {
        Log.e("MainViewModel", "performSearchInternal: IllegalArgumentException para '$query' (isDestinationSearch: $isDestinationSearch)", iae)
        throw iae
    } catch (e: Exception) {
        Log.e("MainViewModel", "performSearchInternal: Excepción genérica en geocoder para '$query' (isDestinationSearch: $isDestinationSearch)", e)
        null
    }
}
