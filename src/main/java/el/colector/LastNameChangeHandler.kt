package el.colector

import androidx.compose.runtime.MutableState

/**
 * Handler para actualizar el estado lastNameState.
 */
class LastNameChangeHandler(
    private val lastNameState: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores the input exactly as typed, with no trimming or validation.
     */
    override fun invoke(value: String) {
        lastNameState.value = value
    }
}
