/*
 * Consumes one-off UI events from MainViewModel, turning navigation events into NavHostController
 * calls and toast events into snackbars. Because it is a suspending function object, the caller
 * awaits each event before handling the next.
 */
package el.colector.ui

import android.util.Log

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController

import el.colector.UiEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainScreenUiEventHandler(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : suspend (UiEvent) -> Unit {
    override suspend fun invoke(event: UiEvent) {
        // Only Navigate, NavigateUp and ShowToast are acted on; any other UiEvent is silently
        // ignored.
        when (event) {
            is UiEvent.Navigate -> {
                Log.d("MainScreen", "Evento de navegación recibido del MainViewModel. Navegando a: ${event.route}")
                navController.navigate(event.route)
            }
            is UiEvent.NavigateUp -> {
                Log.d("MainScreen", "Evento NavigateUp recibido. Navegando hacia atrás.")
                navController.navigateUp()
            }
            is UiEvent.ShowToast -> {
                Log.d("MainScreen", "Evento ShowToast recibido. Mostrando mensaje: ${event.message}")
                // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                // coroutine and invoke returns at once instead of holding up later events for the
                // snackbar's long duration.
                scope.launch {
                    snackbarHostState.showSnackbar(message = event.message, duration = SnackbarDuration.Long)
                }
            }
            else -> Unit
        }
    }
}
