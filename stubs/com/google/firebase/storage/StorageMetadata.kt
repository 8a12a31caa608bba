// Stand-in for Cloud Storage for Firebase's object metadata (com.google.firebase.storage.StorageMetadata):
// the custom metadata given with an upload to the local-disk FirebaseStorage stand-in.
package com.google.firebase.storage

/** Custom key/value metadata of an upload. */
class StorageMetadata private constructor(private val customMetadata: Map<String, String>) {

    class Builder {
        private val customMetadata = mutableMapOf<String, String>()

        fun setCustomMetadata(key: String, value: String): Builder = apply { customMetadata[key] = value }

        fun build(): StorageMetadata = StorageMetadata(customMetadata.toMap())
    }
}
