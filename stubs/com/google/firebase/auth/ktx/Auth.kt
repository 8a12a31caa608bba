// Stand-in for the Firebase Authentication KTX accessor (com.google.firebase.auth.ktx.auth): the in-memory
// FirebaseAuth stand-in.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

/** The default FirebaseAuth instance. */
val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
