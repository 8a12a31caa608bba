/*
 * Hands out the activity's default view model factory, reading it anew on every invoke.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class AuthViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
