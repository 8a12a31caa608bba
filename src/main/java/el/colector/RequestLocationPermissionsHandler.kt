package el.colector

/** Asks the activity to request the location permissions. */
internal class RequestLocationPermissionsHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Returns at once; this handler never sees the permission result.
        activity.requestLocationPermissions()
    }
}
