/*
 * Chooses the startup step from sign-in state, either loading user data or sending signed-out
 * users to the login screen.
 */
package el.colector

import el.colector.ui.navigation.Screen

internal class InitialUserDataLoader(
    private val mainActivity: MainActivity
) {
    suspend fun load() {
        // If the user is signed in but data is no longer loading, neither branch runs and nothing
        // changes.
        if (mainActivity.isAuthenticated() && mainActivity.isLoadingUserData) {
            mainActivity.loadUserDataAndNavigate()
        } else if (!mainActivity.isAuthenticated()) {
            mainActivity.currentScreen = Screen.LoginRegister
            mainActivity.isLoadingUserData = false
        }
    }

}
