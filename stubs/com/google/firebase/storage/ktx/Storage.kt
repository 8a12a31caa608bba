// Stand-in for the Cloud Storage for Firebase KTX accessor (com.google.firebase.storage.ktx.storage): the
// local-disk FirebaseStorage stand-in.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

/** The default FirebaseStorage instance. */
val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()
