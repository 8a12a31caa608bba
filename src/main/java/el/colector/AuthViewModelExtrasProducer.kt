/*
 * Supplies view model creation extras, using the given producer first when one exists.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class AuthViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * A null extrasProducer falls back to the activity's default extras.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
