/*
 * Stores each checkbox change into the shared terms-accepted state, replacing the previous value.
 */
package el.colector

import androidx.compose.runtime.MutableState

/**
 * Handler para actualizar el estado termsAcceptedState.
 */
class TermsAcceptedHandler(
    private val termsAcceptedState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        termsAcceptedState.value = accepted
    }
}
