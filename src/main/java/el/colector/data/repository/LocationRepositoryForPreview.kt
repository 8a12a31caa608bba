/*
 * Implements LocationRepository with fixed data for previews: each lookup logs the call and
 * returns Result.success(LatLng(10.0, 10.0)), and stopping updates only logs.
 */
package el.colector.data.repository

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import el.colector.util.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class LocationRepositoryForPreview : LocationRepository {

    override suspend fun getLastKnownLocation(): Result<LatLng?> {
        Log.d("LocationRepoPreview", "getLastKnownLocation called")
        // Devolver una ubicación de prueba
        return Result.success(LatLng(10.0, 10.0))
    }

    override suspend fun getCurrentLocation(): Result<LatLng?> {
        Log.d("LocationRepoPreview", "getCurrentLocation called")
        return Result.success(LatLng(10.0, 10.0))
    }

    /**
     * The flow emits that single value once and then completes; intervalMillis is only logged, so
     * collectors never see further updates.
     */
    override fun observeLocationUpdates(intervalMillis: Long): Flow<Result<LatLng?>> {
        Log.d("LocationRepoPreview", "observeLocationUpdates called with interval: $intervalMillis")
        // Emitir un valor fijo para el Flow.
        return flowOf(Result.success(LatLng(10.0, 10.0)))
    }

    override fun stopLocationUpdates() {
        Log.d("LocationRepoPreview", "stopLocationUpdates called")
    }
}
