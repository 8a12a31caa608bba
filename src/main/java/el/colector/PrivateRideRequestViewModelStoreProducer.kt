/*
 * Provides the activity's view model store; nothing is cached, so each invoke reads it.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class PrivateRideRequestViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
