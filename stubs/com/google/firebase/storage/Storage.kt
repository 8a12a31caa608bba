// Stand-in for Cloud Storage for Firebase's Kotlin accessors (com.google.firebase.storage.storage and
// storageMetadata), over the local-disk FirebaseStorage stand-in.
package com.google.firebase.storage

import com.google.firebase.Firebase

/** The default FirebaseStorage instance. */
val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()

/** Builds a StorageMetadata with [init] applied to its Builder. */
fun storageMetadata(init: StorageMetadata.Builder.() -> Unit): StorageMetadata =
    StorageMetadata.Builder().apply(init).build()
