// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): an in-memory email/password
// sign-in service. Accounts live as long as the process; tasks are real play-services-tasks Tasks.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Keeps accounts by email with their password, the signed-in user, and the auth-state listeners,
 * which are called on the main looper right after they are added and on every sign-in or sign-out.
 * Errors are the ones the real service gives: a malformed email, a password under 6 characters, an
 * email already registered, an unknown email, a wrong password.
 */
class FirebaseAuth private constructor() {

    /** Notified with the FirebaseAuth whenever the signed-in user may have changed. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = mutableMapOf<String, Account>()
    private val listeners = mutableListOf<AuthStateListener>()

    /** The signed-in user, or null when nobody is signed in. */
    var currentUser: FirebaseUser? = null
        private set

    /** Creates the account and signs it in. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = authTask {
        val key = checkedEmail(email)
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException("The given password is invalid. [ Password should be at least 6 characters ]")
        }
        if (accounts.containsKey(key)) {
            throw FirebaseAuthUserCollisionException("The email address is already in use by another account.")
        }
        val uid = UUID.randomUUID().toString().replace("-", "").take(28)
        val account = Account(FirebaseUser(uid, key), password)
        accounts[key] = account
        Tasks.forResult(signIn(account.user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = authTask {
        val account = accounts[checkedEmail(email)]
            ?: throw FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier. The user may have been deleted.")
        if (account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.")
        }
        Tasks.forResult(signIn(account.user))
    }

    /** Succeeds for a registered email; no mail leaves this machine. */
    fun sendPasswordResetEmail(email: String): Task<Void> = authTask {
        if (!accounts.containsKey(checkedEmail(email))) {
            throw FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier. The user may have been deleted.")
        }
        Tasks.forResult<Void>(null)
    }

    fun signOut() {
        currentUser = null
        notifyListeners(listeners.toList())
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        notifyListeners(listOf(listener))
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun signIn(user: FirebaseUser): AuthResult {
        currentUser = user
        notifyListeners(listeners.toList())
        return AuthResult(user)
    }

    private fun notifyListeners(targets: List<AuthStateListener>) {
        val mainHandler = Handler(Looper.getMainLooper())
        targets.forEach { listener -> mainHandler.post { listener.onAuthStateChanged(this) } }
    }

    /** Accounts are keyed by the trimmed, lower-cased address, as the real service compares them. */
    private fun checkedEmail(email: String): String {
        val key = email.trim().lowercase()
        if (!Patterns.EMAIL_ADDRESS.matcher(key).matches()) {
            throw FirebaseAuthInvalidCredentialsException("The email address is badly formatted.")
        }
        return key
    }

    /** An auth error becomes the failure of the returned task. */
    private fun <T> authTask(block: () -> Task<T>): Task<T> =
        try {
            block()
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }

    companion object {
        private val defaultInstance by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = defaultInstance
    }
}
