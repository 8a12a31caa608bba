// Stand-in for Google Play services' one-shot location request (com.google.android.gms.location.CurrentLocationRequest),
// taken by the LocationManager-backed FusedLocationProviderClient stand-in.
package com.google.android.gms.location

/** A request for one current fix. Every priority is served from all enabled providers. */
class CurrentLocationRequest private constructor(private val priority: Int) {

    class Builder {
        private var priority = 102 // balanced power, the real default

        fun setPriority(priority: Int): Builder = apply { this.priority = priority }

        fun build(): CurrentLocationRequest = CurrentLocationRequest(priority)
    }
}
