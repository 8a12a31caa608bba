/*
 * Collects the auth driver-status StateFlow into DriverStatusCollector, suspending until the
 * collecting coroutine is cancelled.
 */
package el.colector

import el.colector.model.DriverStatus
import kotlinx.coroutines.flow.StateFlow

private suspend fun MainViewModel.observeDriverStatusUpdates(driverStatusFlowFromAuth: StateFlow<DriverStatus?>) {
    driverStatusFlowFromAuth.collect(DriverStatusCollector(this))
}
