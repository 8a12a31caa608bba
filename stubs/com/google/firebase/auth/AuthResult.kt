// Stand-in for Firebase Authentication's sign-in result (com.google.firebase.auth.AuthResult), returned by
// the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth

/** The result of a successful sign-in or account creation: the signed-in user. */
class AuthResult internal constructor(val user: FirebaseUser?)
