package el.colector

import androidx.compose.runtime.MutableState

/**
 * Handler para actualizar el estado routeCodeInputState con mayúsculas y trim.
 */
class RouteCodeChangeHandler(
    private val routeCodeInputState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Uppercases, then trims; for example, " ab12 " becomes "AB12".
        routeCodeInputState.value = value.uppercase().trim()
    }
}
