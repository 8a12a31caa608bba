// Stand-in for Firebase App Check's debug provider (com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory):
// a plain factory object for the FirebaseAppCheck stand-in.
package com.google.firebase.appcheck.debug

import com.google.firebase.appcheck.AppCheckProviderFactory

class DebugAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val defaultInstance = DebugAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): DebugAppCheckProviderFactory = defaultInstance
    }
}
