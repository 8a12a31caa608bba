// Stand-in for Firebase Authentication's exceptions (com.google.firebase.auth.FirebaseAuth*Exception) thrown
// by the in-memory FirebaseAuth stand-in, in the real hierarchy.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(message: String) : FirebaseException(message)

/** A malformed email or a wrong password. */
open class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

/** A password under 6 characters; a kind of invalid credentials, as in the real SDK. */
class FirebaseAuthWeakPasswordException(message: String) : FirebaseAuthInvalidCredentialsException(message)

/** The email is already registered. */
class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)

/** No account has this email. */
class FirebaseAuthInvalidUserException(message: String) : FirebaseAuthException(message)
