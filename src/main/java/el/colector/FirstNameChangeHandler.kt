package el.colector

import androidx.compose.runtime.MutableState

/**
 * Handler para actualizar el estado firstNameState.
 */
class FirstNameChangeHandler(
    private val firstNameState: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores the input exactly as typed, with no trimming or validation.
     */
    override fun invoke(value: String) {
        firstNameState.value = value
    }
}
