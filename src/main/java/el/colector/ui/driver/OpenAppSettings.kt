/*
 * Callback that hides the settings redirect dialog and opens this app's details page in system
 * settings.
 */
package el.colector.ui.driver

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.runtime.MutableState

class OpenAppSettings(
    private val context: Context,
    private val showSettingsRedirectDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsRedirectDialogState.value = false
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also { intent ->
            val uri = Uri.fromParts("package", context.packageName, null)
            intent.data = uri
            context.startActivity(intent)
        }
    }
}
