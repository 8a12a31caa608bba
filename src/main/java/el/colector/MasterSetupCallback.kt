/*
 * Forwards the master profile data and the entered admin key, unchanged, to the activity's public
 * transport master setup handler.
 */
package el.colector

internal class MasterSetupCallback(private val mainActivity: MainActivity) :
    Function2<Map<String, Any>, String, Unit> {
    override fun invoke(masterProfileData: Map<String, Any>, enteredAdminKey: String) {
        mainActivity.handlePublicTransportMasterSetup(masterProfileData, enteredAdminKey)
    }
}
