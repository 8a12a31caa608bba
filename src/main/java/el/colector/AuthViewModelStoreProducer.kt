/*
 * Supplies the activity's own view model store, read fresh on every invoke.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class AuthViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
