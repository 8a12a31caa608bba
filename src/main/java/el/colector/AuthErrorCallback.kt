/*
 * Function object that logs a registration error from the view model, then passes the message to
 * AuthViewModel.setCustomAuthError.
 */
package el.colector

import android.util.Log
import el.colector.ui.auth.AuthViewModel

internal class AuthErrorCallback(
    private val authViewModel: AuthViewModel
) : (String) -> Unit {
    override fun invoke(errorMessage: String) {
        Log.e("MainActivityColector", "registerUser: Error desde ViewModel: $errorMessage")
        authViewModel.setCustomAuthError(errorMessage)
    }
}
