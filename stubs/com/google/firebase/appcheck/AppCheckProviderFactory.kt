// Stand-in for Firebase App Check's provider factory type (com.google.firebase.appcheck.AppCheckProviderFactory),
// the type the FirebaseAppCheck stand-in takes.
package com.google.firebase.appcheck

/** A source of App Check providers (debug or Play Integrity). */
interface AppCheckProviderFactory
