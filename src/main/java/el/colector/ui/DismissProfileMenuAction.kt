/*
 * Callback that hides the profile menu by writing false into the shared showProfileMenu state.
 */
package el.colector.ui

import androidx.compose.runtime.MutableState

class DismissProfileMenuAction(
    private val showProfileMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProfileMenu.value = false
    }
}
