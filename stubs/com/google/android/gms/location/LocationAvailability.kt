// Stand-in for Google Play services' location availability (com.google.android.gms.location.LocationAvailability),
// reported by the LocationManager-backed FusedLocationProviderClient stand-in.
package com.google.android.gms.location

/** Whether any location provider can give fixes. */
class LocationAvailability internal constructor(val isLocationAvailable: Boolean)
