/*
 * Shows a long snackbar saying precise location permission is needed to be online, suspending
 * until the snackbar is dismissed.
 */
package el.colector.ui.driver

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

suspend fun showLocationPrecisionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "El permiso de ubicación precisa es necesario para estar en línea.",
        duration = SnackbarDuration.Long
    )
}
