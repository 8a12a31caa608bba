/*
 * Launches MainActivity under Robolectric and checks which screen a given sign-in state leads to.
 * Each test first sets the FirebaseAuth session and, when signed in, writes the user's document in
 * "users", then launches the activity through ActivityScenario and checks both visible texts and
 * the activity's currentScreen or navController destination. Compose nodes are looked up through a
 * rule that hosts no content of its own, so the activity's composition is the one searched. Tests
 * that sign in end with signOut, since FirebaseAuth.getInstance() returns the same default
 * instance to every test in the process.
 */
package el.colector

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.ui.navigation.AppDestinations
import el.colector.ui.navigation.Screen
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class MainActivityStartTest {

    /**
     * An empty rule launches nothing; ActivityScenario.launch supplies the activity, and the rule
     * only finds, waits on and clicks its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signedOutStartShowsSignIn() {
        // Signs out first so the start is signed out whatever an earlier test left behind.
        FirebaseAuth.getInstance().signOut()
        // use closes the scenario at the end of the block, destroying the activity before the next
        // test.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("¿Olvidaste tu contraseña?").assertExists()
            // onActivity runs on the main thread, so currentScreen is read where the activity sets
            // it.
            scenario.onActivity { assertEquals(Screen.LoginRegister, it.currentScreen) }
        }
    }

    @Test
    fun signedInUserWithCompleteProfileLandsOnMainMap() {
        // The user registers and completes his passenger profile through the stand-ins.
        val auth = FirebaseAuth.getInstance()
        // A random UUID in the address gives each run a new account, so no earlier account can
        // clash with it.
        auth.createUserWithEmailAndPassword("pasajero-${UUID.randomUUID()}@colector.test", "secreta1")
        // currentUser is read straight after the call without waiting on its Task, so the test
        // expects the user to be signed in by then.
        val uid = auth.currentUser!!.uid
        // A PASSENGER role with profileComplete and hasCompletedInitialLocationSetup both true is
        // the profile that the assertions below expect to open the main map.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(
            mapOf(
                "email" to auth.currentUser!!.email,
                "role" to "PASSENGER",
                "profileComplete" to true,
                "hasCompletedInitialLocationSetup" to true
            )
        )
        // Drains the main looper so work queued by the sign-in and the write has run before the
        // activity starts.
        ShadowLooper.idleMainLooper()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Transporte público")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("El Colector").assertIsDisplayed()
            // The screen state must agree with what is drawn: Screen.Home for the main map.
            scenario.onActivity { assertEquals(Screen.Home, it.currentScreen) }
            // The membership screen is opened from the menu.
            compose.onNodeWithContentDescription("Menú de perfil").performClick()
            // The menu item opens the membership screen, whose heading is checked next.
            compose.onNodeWithText("Membresía").performClick()
            compose.onNodeWithText("Activa tu Membresía").assertIsDisplayed()
        }
        // Signs out after the scenario has closed, so the next test does not start signed in as
        // this user.
        auth.signOut()
    }

    @Test
    fun newUserChoosingPassengerGoesOnToHisProfile() {
        // Same default FirebaseAuth instance as every other test, so the account must be new and
        // the session closed at the end.
        val auth = FirebaseAuth.getInstance()
        // A new account for this test so no profile of an earlier run is found.
        auth.createUserWithEmailAndPassword("nuevo-${UUID.randomUUID()}@colector.test", "secreta1")
        // The document's uid is the one just created, so the app reads this profile for the
        // signed-in user.
        FirebaseFirestore.getInstance().collection("users").document(auth.currentUser!!.uid)
            .set(mapOf("role" to "UNKNOWN", "profileComplete" to false))
        // Drains the main looper before launch so the profile write has been handled.
        ShadowLooper.idleMainLooper()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Pasajero")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Pasajero").performClick()
            // Choosing the passenger role is expected to move on to the passenger profile form.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Completa tu Perfil de Pasajero")).fetchSemanticsNodes().isNotEmpty() }
            // currentScreen must follow the navigation to Screen.UserProfileSetup.
            scenario.onActivity { assertEquals(Screen.UserProfileSetup, it.currentScreen) }
        }
        // Signs out so later tests start with no user.
        auth.signOut()
    }

    @Test
    fun eachRouteOpensItsScreen() {
        // Same shared FirebaseAuth instance, signed out again at the end.
        val auth = FirebaseAuth.getInstance()
        // A complete passenger profile, as in signedInUserWithCompleteProfileLandsOnMainMap, so
        // the start lands on the main map before routes are opened.
        auth.createUserWithEmailAndPassword("rutas-${UUID.randomUUID()}@colector.test", "secreta1")
        // The profile is written for the user just created, with both setup flags true.
        FirebaseFirestore.getInstance().collection("users").document(auth.currentUser!!.uid).set(
            mapOf("role" to "PASSENGER", "profileComplete" to true, "hasCompletedInitialLocationSetup" to true)
        )
        // Drains the main looper so the profile write is handled before launch.
        ShadowLooper.idleMainLooper()

        // Pairs each route with a text its screen draws; routes with arguments are filled with
        // literal values such as MOTORCYCLE, r1, r2. Two destinations share the text
        // "Información", so for those only the presence of the text is checked.
        val screens = listOf(
            AppDestinations.PROFILE_SCREEN to "Mi Perfil",
            AppDestinations.INFORMATION_SCREEN to "Información",
            AppDestinations.ABOUT_COLECTOR_SCREEN to "Información",
            AppDestinations.MEMBERSHIP_SCREEN to "Activa tu Membresía",
            "community_feature_route" to "Buscar usuarios",
            "request_private_ride_screen/MOTORCYCLE" to "Solicitar viaje en Moto",
            "ride_request_detail_screen/r1" to "Detalle Solicitud",
            "ride_detail_screen/r2" to "Detalle Solicitud",
            AppDestinations.DRIVER_MAP_SCREEN to "Panel del Conductor"
        )
        // The scenario is launched once and every route below is opened within it.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Transporte público")).fetchSemanticsNodes().isNotEmpty() }
            // Each route is opened from the main map and then popped, so the back stack does not
            // grow from one route to the next.
            for ((route, text) in screens) {
                // navigate runs on the main thread through onActivity, as NavController requires.
                scenario.onActivity { it.navController.navigate(route) }
                // Up to five seconds for the screen's text to be composed; the route passes only
                // if a node with that text appears.
                compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
                // popBackStack returns to the main map before the next route is tried.
                scenario.onActivity { it.navController.popBackStack() }
            }
            // The route maps, and the rating of a trip not found, have no text of their own: the route they
            // stand on is checked.
            for (route in listOf("passenger_route_map/r1", AppDestinations.MASTER_MAP_SCREEN, "trip_rating_screen/t1")) {
                // These routes are not popped, so each one is pushed on top of the previous one.
                scenario.onActivity { it.navController.navigate(route) }
                // waitForIdle lets the navigation and recomposition settle before the destination
                // is read.
                compose.waitForIdle()
                // currentDestination.route holds the pattern, not the filled route, so r1 becomes
                // {routeId} and t1 becomes {tripId}; a route with neither is compared as it
                // stands.
                scenario.onActivity { assertEquals(route.replace("r1", "{routeId}").replace("t1", "{tripId}"), it.navController.currentDestination?.route) }
            }
            // main_screen leads back to the main map, with the routes cleared.
            scenario.onActivity { it.navController.navigate(AppDestinations.MAIN_SCREEN) }
            // Lets the navigation to MAIN_SCREEN settle before it is checked.
            compose.waitForIdle()
            // Both checks run on the main thread in one onActivity call.
            scenario.onActivity {
                // The destination reached is expected to be PLACEHOLDER_ROUTE, not the MAIN_SCREEN
                // route that was navigated to.
                assertEquals(PLACEHOLDER_ROUTE, it.navController.currentDestination?.route)
                // The screen state must also return to Screen.Home.
                assertEquals(Screen.Home, it.currentScreen)
            }
            // The app title confirms the main map is drawn again.
            compose.onNodeWithText("El Colector").assertIsDisplayed()
        }
        // Signs out so the next test starts with no user.
        auth.signOut()
    }
}
