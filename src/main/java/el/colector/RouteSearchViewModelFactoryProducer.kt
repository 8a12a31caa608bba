/*
 * Gives the activity's default view model factory, looked up again on each invoke.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class RouteSearchViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
