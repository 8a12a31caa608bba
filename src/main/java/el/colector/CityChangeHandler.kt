package el.colector

import androidx.compose.runtime.MutableState

/**
 * Handler para actualizar el estado cityState.
 */
class CityChangeHandler(
    private val cityState: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores the input exactly as typed, with no trimming or validation.
     */
    override fun invoke(value: String) {
        cityState.value = value
    }
}
