/*
 * Declares location access as one-shot lookups plus a stream of updates, each wrapped in
 * el.colector.util.Result with a nullable LatLng, and a call to stop updates.
 */
package el.colector.data.repository

import com.google.android.gms.maps.model.LatLng
import el.colector.util.Result
import kotlinx.coroutines.flow.Flow

interface LocationRepository {
    suspend fun getLastKnownLocation(): Result<LatLng?>
    suspend fun getCurrentLocation(): Result<LatLng?>
    fun observeLocationUpdates(intervalMillis: Long = 5000L): Flow<Result<LatLng?>>
    fun stopLocationUpdates()
}
