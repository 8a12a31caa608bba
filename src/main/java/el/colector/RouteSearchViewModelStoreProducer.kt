/*
 * Gives the activity's own view model store, looked up again on each invoke.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class RouteSearchViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
