// Stand-in for Cloud Storage for Firebase's object reference (com.google.firebase.storage.StorageReference):
// a path under the local-disk FirebaseStorage stand-in; uploads copy the bytes there.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

/**
 * A path in the bucket ("" is the root). Operations run at once and return completed Tasks; a
 * missing object fails them with FileNotFoundException.
 */
class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    private val path: String
) {
    private val file: File
        get() = File(storage.root, path)

    /** The reference at [pathString] below this one; empty segments are dropped. */
    fun child(pathString: String): StorageReference =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * Copies the content at [uri] (file:// or content://) to this path. The metadata (custom keys
     * for a server-side function) is accepted; nothing here reads it back.
     */
    fun putFile(uri: Uri, metadata: StorageMetadata? = null): UploadTask = UploadTask(storageTask {
        val target = file
        target.parentFile?.mkdirs()
        val input = storage.context.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("No content at $uri")
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        Tasks.forResult(UploadTask.TaskSnapshot(this))
    })

    /** The file:// Uri of the stored object. */
    val downloadUrl: Task<Uri>
        get() = storageTask { Tasks.forResult(Uri.fromFile(existingFile())) }

    fun delete(): Task<Void> = storageTask {
        existingFile().delete()
        Tasks.forResult<Void>(null)
    }

    private fun existingFile(): File =
        file.takeIf { it.isFile } ?: throw FileNotFoundException("Object does not exist at location: $path")

    private fun <T> storageTask(block: () -> Task<T>): Task<T> =
        try {
            block()
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}
