// Stand-in for Google Play services' location callback (com.google.android.gms.location.LocationCallback), called
// by the LocationManager-backed FusedLocationProviderClient stand-in.
package com.google.android.gms.location

/** Receives fixes and availability changes of a location request; both do nothing by default. */
abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}

    open fun onLocationAvailability(locationAvailability: LocationAvailability) {}
}
