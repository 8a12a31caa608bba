/*
 * Function object that logs a successful registration, then runs the wrapped onAuthSuccess
 * callback.
 */
package el.colector

import android.util.Log

internal class AuthSuccessCallback(
    private val onAuthSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        Log.d("MainActivityColector", "registerUser: Éxito desde ViewModel. Llamando a onAuthSuccess original.")
        onAuthSuccess()
    }
}
