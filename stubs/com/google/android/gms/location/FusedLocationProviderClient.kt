// Stand-in for Google Play services' fused location client (com.google.android.gms.location.FusedLocationProviderClient):
// the Google Play services host is missing here, so fixes come from the platform LocationManager's GPS, network
// and fused providers (which Robolectric drives as a device would). Tasks are real play-services-tasks Tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/**
 * Fuses the platform providers: the last location is the freshest one any of them knows, and
 * updates come from every enabled one. Permission errors are the platform's SecurityException,
 * thrown from requestLocationUpdates or failing the returned Task.
 */
class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val registrations = mutableMapOf<LocationCallback, List<LocationListener>>()

    /** The freshest last known fix of the GPS, network and fused providers, or null. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(freshestLastKnown())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /**
     * The last known fix if there is one; otherwise the next fix from an enabled provider, or null
     * at once when none is enabled.
     */
    fun getCurrentLocation(request: CurrentLocationRequest, cancellationToken: CancellationToken?): Task<Location?> {
        val source = if (cancellationToken != null) TaskCompletionSource<Location?>(cancellationToken) else TaskCompletionSource()
        try {
            val last = freshestLastKnown()
            val providers = enabledProviders()
            if (last != null || providers.isEmpty()) {
                source.trySetResult(last)
            } else {
                val listeners = mutableListOf<LocationListener>()
                providers.forEach { provider ->
                    val listener = LocationListener { location ->
                        listeners.forEach(locationManager::removeUpdates)
                        source.trySetResult(location)
                    }
                    listeners.add(listener)
                    locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
                }
                cancellationToken?.onCanceledRequested { listeners.forEach(locationManager::removeUpdates) }
            }
        } catch (e: Exception) {
            source.trySetException(e)
        }
        return source.task
    }

    /**
     * Forwards each fix of every enabled provider to [callback] on [looper], no more often than the
     * request's fastest interval, until removed or [LocationRequest.numUpdates] fixes were given.
     * The callback first hears whether any provider is enabled. A callback already registered is
     * registered anew.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val providers = enabledProviders()
        var delivered = 0
        registrations[callback] = providers.map { provider ->
            val listener = LocationListener { location ->
                if (registrations.containsKey(callback)) {
                    if (++delivered >= request.numUpdates) removeLocationUpdates(callback)
                    callback.onLocationResult(LocationResult(listOf(location)))
                }
            }
            locationManager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener, looper)
            listener
        }
        val available = LocationAvailability(providers.isNotEmpty())
        Handler(looper).post { callback.onLocationAvailability(available) }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        registrations.remove(callback)?.forEach(locationManager::removeUpdates)
        return Tasks.forResult(null)
    }

    private fun enabledProviders(): List<String> =
        PROVIDERS.filter { it in locationManager.allProviders && locationManager.isProviderEnabled(it) }

    private fun freshestLastKnown(): Location? =
        PROVIDERS.filter { it in locationManager.allProviders }
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.elapsedRealtimeNanos }

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
    }
}
