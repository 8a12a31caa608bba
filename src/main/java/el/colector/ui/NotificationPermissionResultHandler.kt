/*
 * Receives the outcome of the notification permission request and only logs it, at info level when
 * granted and warning level when denied.
 */
package el.colector.ui

import android.util.Log

internal object NotificationPermissionResultHandler : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            Log.i("MainScreenPermissions", "Permiso para notificaciones CONCEDIDO.")
        } else {
            Log.w("MainScreenPermissions", "Permiso para notificaciones DENEGADO.")
        }
    }
}
