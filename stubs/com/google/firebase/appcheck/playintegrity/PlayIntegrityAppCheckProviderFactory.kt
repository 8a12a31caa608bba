// Stand-in for Firebase App Check's Play Integrity provider
// (com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory): a plain factory object for
// the FirebaseAppCheck stand-in.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val defaultInstance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = defaultInstance
    }
}
