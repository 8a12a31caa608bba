package el.colector

import androidx.compose.runtime.MutableState

/**
 * Handler para actualizar el estado phoneNumberState.
 */
class PhoneNumberChangeHandler(
    private val phoneNumberState: MutableState<String>
) : (String) -> Unit {
    /**
     * Stored as typed; no format or digit check happens here.
     */
    override fun invoke(value: String) {
        phoneNumberState.value = value
    }
}
