// Stand-in for Firebase App Check (com.google.firebase.appcheck.FirebaseAppCheck): no backend to attest to
// here, so it only keeps the installed provider factory.
package com.google.firebase.appcheck

/** Holds the provider factory the app installs at start. */
class FirebaseAppCheck private constructor() {

    private var providerFactory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        private val defaultInstance by lazy { FirebaseAppCheck() }

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = defaultInstance
    }
}
