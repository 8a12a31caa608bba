// Stand-in for Google Play services' location priorities (com.google.android.gms.location.Priority), with the
// real values.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
