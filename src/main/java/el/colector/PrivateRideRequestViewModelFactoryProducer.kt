/*
 * Provides the activity's default view model factory; no factory is cached, so each invoke reads
 * it.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class PrivateRideRequestViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
