// Stand-in for the Firebase KTX entry point (com.google.firebase.ktx.Firebase, firebase-common-ktx), which
// firebase-common 23 no longer ships: the receiver of the KTX accessors Firebase.auth / .firestore / .storage.
package com.google.firebase.ktx

/** Receiver object for the KTX extension properties of each Firebase product. */
object Firebase
