// Stand-in for Google Play services' location result (com.google.android.gms.location.LocationResult): the fixes
// handed on by the LocationManager-backed FusedLocationProviderClient stand-in.
package com.google.android.gms.location

import android.location.Location

/** Fixes in time order. */
class LocationResult internal constructor(private val locations: List<Location>) {
    /** The newest fix. */
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
