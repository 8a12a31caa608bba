/*
 * Wraps a navigate-back function and forwards each invocation to it.
 */
package el.colector.ui.driver

class NavigateBackCallback(
    private val onNavigateBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onNavigateBack()
    }
}
