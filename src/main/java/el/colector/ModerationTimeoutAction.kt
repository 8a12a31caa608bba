/*
 * Waits six seconds, then removes the moderation listener held in the shared reference, logs a
 * timeout and shows a retry toast.
 */
package el.colector

import android.util.Log

import com.google.firebase.firestore.ListenerRegistration

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

class ModerationTimeoutAction(
    private val listenerRegistration: Ref.ObjectRef<ListenerRegistration?>,
    private val moderationId: String,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        delay(6000L)
        // The reference is read only after the delay, so this removes whatever listener was stored
        // in the meantime; a null skips the removal.
        listenerRegistration.element?.remove()
        Log.e(
            "MainViewModel",
            "TIMEOUT: La moderación para ID: $moderationId tardó más de 6 segundos."
        )
        viewModel.sendUiEvent(UiEvent.ShowToast("El proceso tardó demasiado. Inténtalo de nuevo."))
    }
}
