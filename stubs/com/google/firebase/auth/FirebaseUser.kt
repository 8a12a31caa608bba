// Stand-in for Firebase Authentication's user (com.google.firebase.auth.FirebaseUser): an email/password
// account of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth

import android.net.Uri

/**
 * An email/password account. Its profile (display name, photo) is never set by the app, so both
 * read null, as they do for such an account in the real service.
 */
class FirebaseUser internal constructor(
    val uid: String,
    val email: String?
) {
    val displayName: String? get() = null

    val photoUrl: Uri? get() = null
}
