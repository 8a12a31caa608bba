/*
 * Supplies view model creation extras, calling the given producer first when it is present.
 */
package el.colector

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class MainViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * If extrasProducer is null, the activity's default extras are returned.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
