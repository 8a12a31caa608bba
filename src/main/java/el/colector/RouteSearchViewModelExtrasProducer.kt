/*
 * Supplies view model creation extras, with the given producer taking precedence when present.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class RouteSearchViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * Without an extrasProducer, the activity's default extras are handed back.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
