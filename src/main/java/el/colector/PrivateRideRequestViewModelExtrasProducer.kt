/*
 * Provides view model creation extras, preferring the caller's producer over the activity's
 * defaults.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class PrivateRideRequestViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * When extrasProducer is null, the activity's defaultViewModelCreationExtras are used instead.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
