/*
 * Passes the driver setup form data unchanged to the activity's public transport driver setup
 * handler.
 */
package el.colector

internal class DriverSetupCallback(private val mainActivity: MainActivity) :
    Function1<Map<String, Any>, Unit> {
    override fun invoke(driverDataFromScreen: Map<String, Any>) {
        mainActivity.handlePublicTransportDriverSetup(driverDataFromScreen)
    }
}
