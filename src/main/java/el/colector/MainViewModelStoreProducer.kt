/*
 * Returns the activity's own view model store, fetched again on every call.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class MainViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
