/*
 * Obtains one device location fix through the fused location provider, and turns a point into an
 * address line with the platform Geocoder. Both functions hand their result to a callback and send
 * null instead of throwing when something fails. getCurrentLocation registers a one-shot request
 * whose callback unregisters itself once it has answered.
 */
package el.colector.util

import android.content.Context
import android.location.Geocoder
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

object LocationUtils {

    private const val TAG = "LocationUtils_DEBUG"

    fun getCurrentLocation(context: Context, onLocationReceived: (LatLng?) -> Unit) {
        Log.d(TAG, "getCurrentLocation llamado.")
        val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

        // High accuracy with numUpdates = 1 asks for a single fix; the 10000 ms and 5000 ms
        // intervals only pace how soon that first update may arrive.
        val locationRequest: LocationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 10000
            fastestInterval = 5000
            numUpdates = 1 // Para obtener una sola actualización y terminar
        }

        // The callback captures fusedLocationClient so each override can remove itself after
        // answering; without that removal the request would stay registered.
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.lastLocation?.let {
                    Log.d(TAG, "onLocationResult: Ubicación recibida: Lat=${it.latitude}, Lng=${it.longitude}")
                    onLocationReceived(LatLng(it.latitude, it.longitude))
                } ?: run {
                    Log.w(TAG, "onLocationResult: lastLocation es null.")
                    onLocationReceived(null)
                }
                fusedLocationClient.removeLocationUpdates(this) // Desuscribirse después del primer resultado
            }

            // Unavailability is taken as a final answer: the caller gets null and updates stop,
            // while the available case only logs and keeps waiting for onLocationResult.
            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                if (!locationAvailability.isLocationAvailable) {
                    Log.w(TAG, "onLocationAvailability: La ubicación NO está disponible.")
                    onLocationReceived(null)
                    fusedLocationClient.removeLocationUpdates(this)
                } else {
                    Log.d(TAG, "onLocationAvailability: La ubicación ESTÁ disponible (pero aún no hemos recibido un resultado).")
                }
            }
        }

        try {
            // Results are delivered on the main looper, so onLocationReceived runs on the UI
            // thread; a missing location permission surfaces as SecurityException and is reported
            // as null.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            Log.d(TAG, "requestLocationUpdates solicitado.")
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException en requestLocationUpdates: ${e.message}", e)
            onLocationReceived(null)
        } catch (e: Exception) {
            Log.e(TAG, "Exception general en requestLocationUpdates: ${e.message}", e)
            onLocationReceived(null)
        }
    }

    /**
     * Gives the first address line for the point, or null when the platform Geocoder finds none.
     */
    fun reverseGeocodeLocation(context: Context, latLng: LatLng, onResult: (String?) -> Unit) {
        // getFromLocation asks for at most one address and runs on the calling thread; any
        // exception, such as an I/O failure in the lookup, is reported as null.
        try {
            @Suppress("DEPRECATION")
            val addresses = Geocoder(context, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1)
            onResult(addresses?.firstOrNull()?.getAddressLine(0))
        } catch (e: Exception) {
            Log.e(TAG, "reverseGeocodeLocation: ${e.message}", e)
            onResult(null)
        }
    }
}
