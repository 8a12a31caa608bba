/*
 * Mirrors driver status emissions into MainViewModel's UI state as UiDriverStatus, writing only
 * when the value actually changes.
 */
package el.colector

import android.util.Log
import el.colector.model.DriverStatus
import el.colector.model.toUiDriverStatus
import el.colector.ui.main.UiDriverStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DriverStatusCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<DriverStatus?> {
    override suspend fun emit(value: DriverStatus?) {
        Log.d("MainViewModel", "MainViewModel: Observed driverStatus from Auth (via parameter): $value")
        // A null status is shown as OFFLINE.
        val newUiDriverStatus: UiDriverStatus = value?.toUiDriverStatus() ?: UiDriverStatus.OFFLINE

        // When the status is equal, the lambda returns the same state object, skipping the copy
        // and the log line.
        viewModel._uiState.update { currentState ->
            if (currentState.driverStatus != newUiDriverStatus) {
                Log.i(
                    "MainViewModel",
                    "MainViewModel: Updating driverStatus in UiState from ${currentState.driverStatus} to $newUiDriverStatus",
                )
                currentState.copy(driverStatus = newUiDriverStatus)
            } else {
                currentState
            }
        }
    }
}
