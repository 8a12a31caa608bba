// Stand-in for Google Play services location's entry point (com.google.android.gms.location.LocationServices):
// the Google Play services host is missing here, so the fused client is backed by the platform LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}
