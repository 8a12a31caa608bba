// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): Google Play services,
// which issues the real registration token, is missing here, so the token is made once per installation.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

/**
 * The device's messaging token: a random UUID made on first request and kept in the default
 * FirebaseApp's SharedPreferences, so it stays the same until the app's data is cleared.
 */
class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val prefs = FirebaseApp.getInstance().applicationContext
                .getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)
            val token = prefs.getString(KEY_TOKEN, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_TOKEN, it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        private const val KEY_TOKEN = "token"
        private val defaultInstance by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = defaultInstance
    }
}
