/*
 * Callback that flips the shared profile menu visibility state, logging the new value before
 * writing it.
 */
package el.colector.ui

import android.util.Log

import androidx.compose.runtime.MutableState

class ToggleProfileMenuAction(
    private val showProfileMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The logged value is the negation of the current one, that is, the value about to be
        // stored.
        Log.d(
            "TopAppBar_DEBUG",
            "IconButton (AccountCircle) clickeado. Cambiando showProfileMenu a ${!showProfileMenu.value}",
        )
        showProfileMenu.value = !showProfileMenu.value
    }
}
