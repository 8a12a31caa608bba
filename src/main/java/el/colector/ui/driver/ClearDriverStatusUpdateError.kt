/*
 * Callback object that clears the auth view model's driver status update error.
 */
package el.colector.ui.driver

import el.colector.ui.auth.AuthViewModel

class ClearDriverStatusUpdateError(
    private val authViewModel: AuthViewModel
) : () -> Unit {
    override fun invoke() {
        authViewModel.clearDriverStatusUpdateError()
    }
}
