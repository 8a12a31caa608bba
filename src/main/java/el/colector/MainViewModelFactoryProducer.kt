/*
 * Returns the activity's default view model factory, fetched again on every call.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class MainViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
