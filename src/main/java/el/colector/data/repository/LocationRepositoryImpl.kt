/*
 * Wraps the fused location provider in coroutine and Flow form, returning coordinates as LatLng
 * inside Result. Each entry point first checks that fine or coarse location permission is granted.
 * One-shot reads suspend until a Task listener resumes the continuation, and a current-location
 * read falls back to the last known location through a callback helper. Continuous updates
 * register a LocationCallback held in a shared field, which either the flow's close handler or
 * stopLocationUpdates unregisters and clears.
 */
package el.colector.data.repository

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper

import androidx.core.content.ContextCompat

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng

import el.colector.util.Result

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class LocationRepositoryImpl(private val context: Context) : LocationRepository {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    /**
     * Holds the callback of the active update stream so stopLocationUpdates can remove it from
     * outside the flow; null when no stream is registered.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * Either permission is enough: callers check both and fail only when neither is granted.
     */
    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun hasFineLocationPermission(): Boolean =
        hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun hasCoarseLocationPermission(): Boolean =
        hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Missing permission ends the suspension by throwing SecurityException rather than returning a
     * failed Result, while provider outcomes arrive as Result values.
     */
    @SuppressLint("MissingPermission")
    override suspend fun getCurrentLocation(): Result<LatLng> = suspendCancellableCoroutine { continuation ->
        if (!hasFineLocationPermission() && !hasCoarseLocationPermission()) {
            continuation.resumeWithException(SecurityException("Location permission not granted."))
            return@suspendCancellableCoroutine
        }

        // The null cancellation token passed below means the provider request is not cancelled
        // when the coroutine is.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .build()

        fusedLocationClient.getCurrentLocation(request, null)
            .addOnSuccessListener { location ->
                if (location != null) {
                    continuation.resume(Result.success(LatLng(location.latitude, location.longitude)))
                } else {
                    // A successful call can still yield a null location, so the last known
                    // location is tried and its Result, success or failure, is passed straight
                    // through.
                    getLastKnownLocationInternal { lastKnownResult ->
                        continuation.resume(lastKnownResult)
                    }
                }
            }
            .addOnFailureListener { exception ->
                // Fall back to the last known location; report the original error if that fails too
                getLastKnownLocationInternal { lastKnownResult ->
                    if (continuation.isActive) {
                        // Only a successful fallback replaces the error; a failed one is dropped
                        // so the caller sees the original exception from the current-location
                        // request.
                        if (lastKnownResult is Result.Success) {
                            continuation.resume(lastKnownResult)
                        } else {
                            continuation.resume(Result.failure(exception))
                        }
                    }
                }
            }
    }

    @SuppressLint("MissingPermission")
    override suspend fun getLastKnownLocation(): Result<LatLng> = suspendCancellableCoroutine { continuation ->
        if (!hasFineLocationPermission() && !hasCoarseLocationPermission()) {
            continuation.resumeWithException(SecurityException("Location permission not granted."))
            return@suspendCancellableCoroutine
        }
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    continuation.resume(Result.success(LatLng(location.latitude, location.longitude)))
                } else {
                    // An absent cached location is reported as a failed Result, whereas a Task
                    // failure below is thrown from the suspension.
                    continuation.resume(Result.failure(Exception("Last known location is null.")))
                }
            }
            .addOnFailureListener { exception -> continuation.resumeWithException(exception) }
    }

    /**
     * Same read as getLastKnownLocation but callback-based so it can run inside the Task listeners
     * of getCurrentLocation; every outcome, including missing permission, reaches the callback as
     * a Result and nothing is thrown.
     */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocationInternal(callback: (Result<LatLng>) -> Unit) {
        if (!hasFineLocationPermission() && !hasCoarseLocationPermission()) {
            callback(Result.failure(SecurityException("Location permission not granted.")))
            return
        }
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    callback(Result.success(LatLng(location.latitude, location.longitude)))
                } else {
                    callback(Result.failure(Exception("Last known location is null.")))
                }
            }
            .addOnFailureListener { exception -> callback(Result.failure(exception)) }
    }

    @SuppressLint("MissingPermission")
    override fun observeLocationUpdates(intervalMillis: Long): Flow<Result<LatLng>> = callbackFlow {
        if (!hasFineLocationPermission() && !hasCoarseLocationPermission()) {
            trySend(Result.failure(SecurityException("Location permission not granted.")))
            close(SecurityException("Location permission not granted."))
            return@callbackFlow
        }

        // The minimum interval is half the requested one, so with intervalMillis 10000 updates may
        // be delivered as often as every 5000 ms.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
            .setMinUpdateIntervalMillis(intervalMillis / 2)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the newest location of each batch is emitted; a batch without one sends
                // nothing.
                locationResult.lastLocation?.let { location ->
                    trySend(Result.success(LatLng(location.latitude, location.longitude)))
                }
            }
        }

        // Callbacks run on the main looper; if registration fails the flow is closed with that
        // exception.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
            .addOnFailureListener { e ->
                close(e)
            }

        // Runs when the collector cancels or the flow closes, unregistering the callback and
        // clearing the field so a later stopLocationUpdates does nothing.
        awaitClose {
            locationCallback?.let {
                fusedLocationClient.removeLocationUpdates(it)
                locationCallback = null
            }
        }
    }

    override fun stopLocationUpdates() {
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
            locationCallback = null
        }
    }
}
