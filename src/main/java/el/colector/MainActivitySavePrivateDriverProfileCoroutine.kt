package el.colector

/** Reloads the user's data after the private driver's profile is saved, then navigates. */
internal suspend fun MainActivity.savePrivateDriverProfileCoroutine() {
    // Suspends until loading and navigation finish; must run inside a coroutine.
    loadUserDataAndNavigate()
}
