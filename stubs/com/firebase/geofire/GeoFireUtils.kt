// Stand-in for GeoFire's utilities (com.firebase.geofire.GeoFireUtils, geofire-android-common, not served):
// hands on to the served geofire-common's core.GeoHash.
package com.firebase.geofire

import com.firebase.geofire.core.GeoHash

object GeoFireUtils {
    /** The geohash of [location] at GeoFire's default precision (10 characters). */
    @JvmStatic
    fun getGeoHashForLocation(location: GeoLocation): String = GeoHash(location).geoHashString

    /** The geohash of [location] with [precision] characters. */
    @JvmStatic
    fun getGeoHashForLocation(location: GeoLocation, precision: Int): String =
        GeoHash(location.latitude, location.longitude, precision).geoHashString
}
