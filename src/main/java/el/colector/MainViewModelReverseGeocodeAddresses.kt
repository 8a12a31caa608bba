/*
 * Reverse geocodes one coordinate to at most one Address by calling the view model's geocoder. On
 * every API level the calling thread stays blocked until an answer arrives. Null is returned
 * whenever the lookup fails or throws; every exception is logged and none escapes.
 */
package el.colector

import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.util.Log

import com.google.android.gms.maps.model.LatLng

import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Covers the synchronous getFromLocation overload, which is deprecated from API 33.
 */
@Suppress("DEPRECATION")
internal fun MainViewModel.reverseGeocodeAddresses(latLng: LatLng): List<Address>? {
    // This stays null when the listener reports an error or an exception is caught.
    var addresses: List<Address>? = null
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the result arrives through this listener; the call waits until it has
            // run or reported an error. At most one address is requested.
            val answered = CountDownLatch(1)
            geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(results: MutableList<Address>) {
                    addresses = results
                    answered.countDown()
                }

                override fun onError(errorMessage: String?) = answered.countDown()
            })
            // There is no timeout, so this waits until onGeocode or onError has counted down.
            answered.await()
        } else {
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
        }

    } catch (ioExc: IOException) {
        Log.e("MainViewModel", "performReverseGeocodingInternal (Dest): Error de E/S", ioExc)
    } catch (argExc: IllegalArgumentException) {
        Log.e(
            "MainViewModel",
            "performReverseGeocodingInternal (Dest): Lat/Lng inválido: $latLng",
            argExc
        )
    } catch (e: Exception) {
        Log.e(
            "MainViewModel",
            "performReverseGeocodingInternal (Dest): Excepción inesperada en geocoder",
            e
        )
    }
    return addresses
}
