package el.colector

/** 委托 Activity 请求定位权限。 */
internal class RequestLocationPermissionsHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Returns at once; this handler never sees the permission result.
        activity.requestLocationPermissions()
    }
}
