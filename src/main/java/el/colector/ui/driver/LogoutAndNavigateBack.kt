/*
 * Callback that logs out through the auth view model and passes it a wrapped navigate-back
 * callback.
 */
package el.colector.ui.driver

import el.colector.ui.auth.AuthViewModel

class LogoutAndNavigateBack(
    private val authViewModel: AuthViewModel,
    private val onNavigateBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        authViewModel.logout(NavigateBackCallback(onNavigateBack))
    }
}
