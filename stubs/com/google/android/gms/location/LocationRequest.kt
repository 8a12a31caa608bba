// Stand-in for Google Play services' location request (com.google.android.gms.location.LocationRequest), read by
// the LocationManager-backed FusedLocationProviderClient stand-in.
package com.google.android.gms.location

/**
 * How often updates are wanted: [interval] nominally, never more often than [fastestInterval], and
 * [numUpdates] fixes at most. Built with [Builder] or, in the deprecated form, [create].
 */
class LocationRequest private constructor() {
    /** Defaults of the deprecated [create]: balanced power (102), hourly, at most every 10 minutes. */
    var priority: Int = 102
    var interval: Long = 3_600_000L
    var fastestInterval: Long = 600_000L
    var numUpdates: Int = Int.MAX_VALUE

    class Builder(priority: Int, intervalMillis: Long) {
        private val request = LocationRequest().apply {
            this.priority = priority
            interval = intervalMillis
            fastestInterval = intervalMillis
        }

        fun setMinUpdateIntervalMillis(minUpdateIntervalMillis: Long): Builder =
            apply { request.fastestInterval = minUpdateIntervalMillis }

        fun build(): LocationRequest = request
    }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
