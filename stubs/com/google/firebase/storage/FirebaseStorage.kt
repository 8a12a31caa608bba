// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage.FirebaseStorage): a file server on
// local disk. Objects are files under the app's files dir (filesDir/storage/<path>); a download URL is the
// file:// Uri of that file.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.firebase.FirebaseApp
import java.io.File

/**
 * The bucket is the folder [root]; references name paths inside it. The context is the default
 * FirebaseApp's application context, so FirebaseApp must be initialized first, as for the real SDK.
 */
class FirebaseStorage private constructor() {

    internal val context: Context
        get() = FirebaseApp.getInstance().applicationContext

    internal val root: File
        get() = File(context.filesDir, "storage")

    /** The root of the bucket. */
    val reference: StorageReference
        get() = StorageReference(this, "")

    /**
     * The reference behind a download URL this storage handed out (a file:// Uri inside [root]).
     * Any other URL is not one of this bucket's, so it is refused like an unparsable URL.
     */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val uri = Uri.parse(fullUrl)
        val path = uri.path
        require(uri.scheme == "file" && path != null && File(path).startsWith(root)) {
            "The storage Uri could not be parsed: $fullUrl"
        }
        return reference.child(File(path).relativeTo(root).invariantSeparatorsPath)
    }

    companion object {
        private val defaultInstance by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = defaultInstance
    }
}
