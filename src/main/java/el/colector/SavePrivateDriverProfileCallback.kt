/*
 * Passes the private driver profile data unchanged to the activity's savePrivateDriverProfile
 * method.
 */
package el.colector

internal class SavePrivateDriverProfileCallback(private val mainActivity: MainActivity) :
    Function1<Map<String, Any>, Unit> {
    override fun invoke(driverProfileData: Map<String, Any>) {
        mainActivity.savePrivateDriverProfile(driverProfileData)
    }
}
