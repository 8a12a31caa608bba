/*
 * Finishes publishing a post once its image is already in Storage. It resolves the image's
 * download URL, then adds a post document to the posts collection. Success or failure is reported
 * to the user as a toast through the view model's UI events, and a failure in either step gives
 * the same error toast.
 */
package el.colector

import android.util.Log

import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import com.google.firebase.storage.StorageReference

import kotlinx.coroutines.tasks.await

class CreatePostAfterUpload(
    private val imageRef: StorageReference,
    private val postText: String,
    private val authorId: String,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        try {
            val downloadUrl = imageRef.downloadUrl.await().toString()
            val newPost = hashMapOf(
                "text" to postText,
                "imageUrl" to downloadUrl,
                "authorId" to authorId,
                "timestamp" to FieldValue.serverTimestamp()
            )

            // Runs only after the URL has resolved, and Firestore fills in the timestamp field on
            // write.
            Firebase.firestore.collection("posts").add(newPost).await()
            viewModel.sendUiEvent(UiEvent.ShowToast("Publicación creada con éxito."))
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error obteniendo URL o creando post", e)
            viewModel.sendUiEvent(UiEvent.ShowToast("Error finalizando la publicación."))
        }
    }
}
