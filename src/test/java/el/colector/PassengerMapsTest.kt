/*
 * Tests the passenger map, the master's route map and the search rules behind them. Some tests
 * drive MainActivity through Compose and read the view models the screens hold; others call
 * MainViewModel or PassengerMapViewModel directly in the store field. Routes and live driver
 * locations are written straight into Firestore, and a random tag keeps each run's names, codes
 * and plates apart. Destination search goes through the PlaceBookGeocoder shadow, which answers
 * from its own list of addresses.
 */
package el.colector

import android.app.Application
import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.firebase.geofire.GeoFireUtils
import com.firebase.geofire.GeoLocation
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import el.colector.di.RouteCommunicationBus
import el.colector.model.TransitStopInfo
import el.colector.model.PrivateVehicleType
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.PlaceDetail
import el.colector.ui.master.viewmodel.MasterMonitorViewModel
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.ui.passenger.map.viewmodel.PassengerMapViewModel
import el.colector.ui.viewmodel.MasterMapViewModel
import java.lang.reflect.Proxy
import java.util.Locale
import kotlin.math.abs
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/**
 * The passenger's and the master's maps: public-transport mode and the buses of a route, the
 * destination, the master's route map with his drivers, and the rules they rest on.
 */
@RunWith(AndroidJUnit4::class)
class PassengerMapsTest {

    /**
     * An empty rule: ActivityScenario launches the activity and the rule only finds and waits on
     * its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The application under test.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Default FirebaseAuth instance, signed out in tearDown.
     */
    private val auth = FirebaseAuth.getInstance()
    /**
     * Default Firestore instance, where routes, driver positions and profiles are seeded.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Holds view models built outside an activity; tearDown clears it.
     */
    private val store = ViewModelStore()
    /**
     * The two-point geometry every route() writes, so polylines are compared to it.
     */
    private val line = listOf(LatLng(10.48, -66.90), LatLng(10.50, -66.89))
    /**
     * Six characters of a random UUID, added to names, codes and plates so searches only match
     * this run's documents.
     */
    private val tag = UUID.randomUUID().toString().take(6)

    @After
    fun tearDown() {
        // clear() calls onCleared on each view model in the store.
        store.clear()
        // Signs out so the next test starts with no user.
        auth.signOut()
        // Runs what the clearing and the sign-out queued on the main looper.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Idles once so the view model's start-up work runs before events arrive.
     */
    private fun mainViewModel(): MainViewModel = newMainViewModel(store).also { ShadowLooper.idleMainLooper() }

    /**
     * The label includes the state at the time waitFor is called.
     */
    private fun MainViewModel.waitFor(what: String, condition: (MainMapUiState) -> Boolean) =
        idleUntil("$what. Estado: ${uiState.value}") { condition(uiState.value) }

    /**
     * Writes a route with a random id and returns the id; masterUid is added only when given,
     * since listOfNotNull yields no pair for null.
     */
    private fun route(name: String, code: String, masterUid: String? = null, stops: List<Map<String, Any>> = emptyList()): String {
        // A random id, so no earlier route is overwritten.
        val id = "ruta-${UUID.randomUUID()}"
        // The geometry is line converted to GeoPoints.
        db.collection("publicTransportRoutes").document(id).set(
            mapOf("routeName" to name, "codigoRuta" to code, "geometry" to line.map { GeoPoint(it.latitude, it.longitude) }, "stops" to stops) +
                listOfNotNull(masterUid?.let { "masterUid" to it })
        )
        // Callers use the id to select the route and to tie drivers to it.
        return id
    }

    /**
     * Writes a driver position with a random id and returns the id; the geohash is stored next to
     * the GeoPoint so nearby searches by geohash can find it. Extra fields come last and replace
     * any key of the same name.
     */
    private fun liveLocation(role: String, at: LatLng, online: Boolean, fields: Map<String, Any> = emptyMap()): String {
        // A random id, so positions from other tests stay separate.
        val id = "conductor-${UUID.randomUUID()}"
        db.collection("driver_live_locations").document(id).set(
            mapOf(
                "role" to role, "isOnline" to online, "location" to GeoPoint(at.latitude, at.longitude),
                "geohash" to GeoFireUtils.getGeoHashForLocation(GeoLocation(at.latitude, at.longitude))
            ) + fields
        )
        // Callers compare marker ids against it.
        return id
    }

    /**
     * Signs up a new user whose profile is already complete and past location setup, so the app
     * opens the main map; fields adds the role and its details.
     */
    private fun signIn(fields: Map<String, Any>) {
        // A random address gives a new account each time.
        auth.createUserWithEmailAndPassword("mapas-${UUID.randomUUID()}@colector.test", "secreta1")
        // The users document is written under the new account's uid.
        db.collection("users").document(auth.currentUser!!.uid)
            .set(mapOf("email" to auth.currentUser!!.email!!, "profileComplete" to true, "hasCompletedInitialLocationSetup" to true) + fields)
        // Drains the main looper so the profile write is handled before the activity starts.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Polls up to five seconds for at least one node with exactly this text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aPassengerFindsARouteByCodeSeesItsLineAndBusesLeavesTheModeAndDropsTheRoute() {
        // Name and code carry the tag, so only this run's route matches.
        val name = "Petare $tag"
        val code = "PT-$tag"
        // Two named stops, expected later in the state in this order.
        val stops = listOf("Parada Plaza Venezuela" to LatLng(10.4985, -66.8835), "Parada Chacaíto" to LatLng(10.4920, -66.8720))
        // Each stop is stored as a map with name and location.
        val routeId = route(name, code, stops = stops.map { (stop, at) -> mapOf("name" to stop, "location" to GeoPoint(at.latitude, at.longitude)) })
        // An online public driver on this route, with a plate.
        val bus = liveLocation("PUBLIC_DRIVER", LatLng(10.49, -66.895), online = true, mapOf("currentOperatingRouteId" to routeId, "vehiclePlate" to "AB-$tag"))
        // An offline driver on the same route, which must not be shown.
        liveLocation("PUBLIC_DRIVER", LatLng(10.49, -66.896), online = false, mapOf("currentOperatingRouteId" to routeId))
        // A passenger signs in before the activity starts.
        signIn(mapOf("role" to "PASSENGER"))

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: MainActivity
            // Keeps the activity so its view models can be read outside onActivity.
            scenario.onActivity { activity = it }
            // The state of the MainViewModel the screen uses.
            val state = activity.mainViewModel.uiState
            // The main map must be drawn before its button is clicked.
            waitForText("Transporte público")
            // Opens public-transport mode from the main map.
            compose.onNodeWithText("Transporte público").performClick()
            // The route list loads asynchronously, so the state is polled before typing.
            compose.waitUntil(5_000) { state.value.displayedPublicTransportRoutesForSheet.any { it.id == routeId } && !state.value.isLoadingPublicTransportRoutesList }
            // The search field must be drawn before text is typed.
            waitForText("Buscar por nombre o código")
            // Typed in lower case though the code is stored upper case, so the search has to
            // ignore case.
            compose.onNodeWithText("Buscar por nombre o código").performTextInput(code.lowercase())
            // Only the route with that code is left in the sheet.
            compose.waitUntil(5_000) {
                // Exactly one node carries "Código:", so one route is left, and it is this one by
                // name.
                compose.onAllNodes(hasText("Código:", substring = true)).fetchSemanticsNodes().size == 1 &&
                    compose.onAllNodes(hasText("Nombre: $name")).fetchSemanticsNodes().isNotEmpty()
            }
            // Clicking the route's name selects it.
            compose.onNodeWithText("Nombre: $name").performClick()
            // The selected route's label is drawn.
            waitForText("Ruta: $name")

            // ViewModelProvider on the activity returns the PassengerMapViewModel held in the
            // activity's store, or creates one there.
            val buses = ViewModelProvider(activity)[PassengerMapViewModel::class.java].activeDriversOnMap
            // Waits for bus markers to arrive.
            idleUntil("el bus de la ruta") { buses.value.isNotEmpty() }
            // Only the online bus is shown, with its plate as the label; the offline driver is
            // left out.
            assertEquals(listOf(DriverMapMarkerInfo(bus, LatLng(10.49, -66.895), "AB-$tag", "PUBLIC_DRIVER")), buses.value)
            // The route's line is drawn from its geometry.
            assertEquals(line, state.value.currentRoutePolyline)
            // Stops become TransitStopInfo in the stored order.
            assertEquals(stops.map { (stop, at) -> TransitStopInfo(stop, at) }, state.value.selectedPublicTransportRouteStops)

            // Leaving the mode does not drop the selected route.
            compose.onNodeWithText("Salir").performClick()
            // Lets the UI settle before the mode flag is checked.
            compose.waitForIdle()
            // The mode is off.
            assertFalse(state.value.isPublicTransportModeActive)
            // Dropping the route clears the buses, the line and the stops.
            compose.onNodeWithText("Quitar ruta").performClick()
            // All three must be empty.
            idleUntil("la ruta quitada") { buses.value.isEmpty() && state.value.currentRoutePolyline.isEmpty() && state.value.selectedPublicTransportRouteStops.isEmpty() }
            // The route label is gone from the screen.
            assertTrue(compose.onAllNodes(hasText("Ruta: $name")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aMasterOpensHisRouteMapAndSeesHisDriversOnline() {
        // On a device the maps SDK sets up its camera factory when Play services load; here it gets
        // one that makes inert camera updates, so the route map may frame the route.
        CameraUpdateFactory.zza(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICameraUpdateFactoryDelegate::class.java)) { _, _, _ ->
            ObjectWrapper.wrap(Unit)
        } as ICameraUpdateFactoryDelegate)
        // A master is a public driver with the MASTER sub-role who has been approved.
        signIn(mapOf("role" to "PUBLIC_DRIVER", "publicDriverSubRole" to "MASTER", "masterIsApprovedByAdmin" to true))
        // The route is tied to this master by masterUid.
        val routeId = route("Ruta del master $tag", "M-$tag", masterUid = auth.currentUser!!.uid)
        // Online on the master's route: the only driver expected on his map.
        val online = liveLocation("PUBLIC_DRIVER", LatLng(10.49, -66.895), online = true, mapOf("currentOperatingRouteId" to routeId))
        // Offline on the same route, so left out.
        liveLocation("PUBLIC_DRIVER", LatLng(10.49, -66.896), online = false, mapOf("currentOperatingRouteId" to routeId))
        // Online but on another route, so left out.
        liveLocation("PUBLIC_DRIVER", LatLng(10.49, -66.897), online = true, mapOf("currentOperatingRouteId" to "otra-ruta"))

        // The activity starts with the master signed in.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("El Colector")
            // The profile menu holds the route-map entry.
            compose.onNodeWithContentDescription("Menú de perfil").performClick()
            // Opens the master's route map.
            compose.onNodeWithText("Mapa de mi ruta").performClick()
            // Lets the navigation settle before the back stack is read.
            compose.waitForIdle()

            lateinit var map: MasterMapViewModel
            lateinit var monitor: MasterMonitorViewModel
            scenario.onActivity {
                // The view models below are scoped to this back stack entry, as the screen's are.
                val entry = it.navController.currentBackStackEntry!!
                // The route map is on top of the back stack.
                assertEquals("master_map_screen", entry.destination.route)
                // ViewModelProvider on the entry returns the view models held by that
                // destination's store.
                map = ViewModelProvider(entry)[MasterMapViewModel::class.java]
                monitor = ViewModelProvider(entry)[MasterMonitorViewModel::class.java]
            }
            // Waits until both the line and the drivers have loaded.
            idleUntil("la línea y los conductores de la ruta") {
                map.routePolylinePoints.value.isNotEmpty() && monitor.monitoredDriversOnMasterRoute.value.isNotEmpty()
            }
            // The line is the route's geometry.
            assertEquals(line, map.routePolylinePoints.value)
            assertEquals(
                listOf(DriverMapMarkerInfo(online, LatLng(10.49, -66.895), "Conductor Activo #${online.takeLast(4)}", "PUBLIC_DRIVER")),
                monitor.monitoredDriversOnMasterRoute.value
            )
        }
    }

    @Test
    @Config(shadows = [PlaceBookGeocoder::class])
    fun aPassengerSearchesADestinationTakesAMapPointAsAnAddressAndHomeClearsIt() {
        // Built with nobody signed in and no activity.
        val vm = mainViewModel()
        // Loads recent searches before any are added.
        vm.loadRecentSearches()
        // The tag keeps this place apart from any other entry in the geocoder's list.
        val place = "Plaza $tag"
        // The address goes into the shadow's list before the search runs.
        PlaceBookGeocoder.places += Address(Locale.getDefault()).apply {
            featureName = place; latitude = 10.4970; longitude = -66.8530; setAddressLine(0, "Av. Francisco de Miranda, Caracas")
        }

        // Ride mode is entered before searching for a destination.
        vm.onEvent(MainMapEvent.EnterPrivateRideMode(PrivateVehicleType.CAR))
        // A lower-case query still finds the place, since the geocoder compares names ignoring
        // case.
        vm.onEvent(MainMapEvent.DestinationQueryChanged("plaza $tag"))
        vm.waitFor("destinos encontrados") { it.destinationSearchResults.isNotEmpty() }
        // single() fails unless exactly one result came back.
        val found = vm.uiState.value.destinationSearchResults.single()
        // The result carries the address's feature name.
        assertEquals(place, found.name)
        // And its coordinates.
        assertEquals(LatLng(10.4970, -66.8530), found.latLng)
        // Choosing the result makes it the destination.
        vm.onEvent(MainMapEvent.DestinationSelectedFromSearch(found))
        // The chosen place's name becomes the newest recent search.
        vm.waitFor("destino y búsqueda reciente") { it.selectedDestination == found && it.recentSearches.firstOrNull() == place }

        // A point of the map becomes the address the geocoder gives for it.
        val point = LatLng(10.4971, -66.8531)
        // The long-pressed point lies 0.0001 degrees from the place in both axes, so the geocoder
        // returns that place's address.
        vm.onEvent(MainMapEvent.MapLongClicked(point))
        // The destination takes the pressed point.
        vm.waitFor("destino del mapa") { it.selectedDestination?.latLng == point }
        // The address comes from the place's first address line.
        assertEquals("Av. Francisco de Miranda, Caracas", vm.uiState.value.selectedDestination!!.address)

        // Home leaves ride mode, drops the destination and empties the search query.
        vm.onEvent(MainMapEvent.HomeIconClicked)
        // Waits for the reset.
        vm.waitFor("mapa inicial") { !it.isRequestingRideMode && it.selectedDestination == null }
        // The query is emptied, not set to null.
        assertEquals("", vm.uiState.value.destinationSearchQuery)

        // A recent search, tapped, lists its places again.
        vm.onEvent(MainMapEvent.RecentSearchClicked(place))
        // Ride mode comes back with the place listed again.
        vm.waitFor("destinos de la búsqueda reciente") { it.isRequestingRideMode && it.destinationSearchResults.singleOrNull()?.name == place }
    }

    @Test
    @Config(shadows = [PlaceBookGeocoder::class])
    fun aPassengerWhoseDestinationSearchFindsNothingIsToldOnTheMapAndClosesTheMessage() {
        // A signed-in passenger, so the activity opens the main map.
        signIn(mapOf("role" to "PASSENGER"))
        // Launched with the geocoder shadow, which holds no place named "Xyzzy".
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("Transporte público")
            // What a tapped recent search sends.
            scenario.onActivity { it.mainViewModel.onEvent(MainMapEvent.RecentSearchClicked("Xyzzy")) }
            // The empty result is told on the map with the query in quotes.
            waitForText("No se encontraron destinos para 'Xyzzy'.")
            // The close button dismisses the message.
            compose.onNodeWithText("Cerrar").performClick()
            // Lets the UI settle after the click.
            compose.waitForIdle()
            // No part of the message remains.
            assertTrue(compose.onAllNodes(hasText("No se encontraron destinos", substring = true)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun routeSearchMatchesCodeOrPartOfTheNameInAnyCaseAndSaysWhenNothingMatches() {
        // Two routes sharing a name prefix, so each query must tell them apart.
        val north = route("Caricuao Norte $tag", "CN-$tag")
        // The second route of the pair.
        val south = route("Caricuao Sur $tag", "CS-$tag")
        // Built with nobody signed in.
        val vm = mainViewModel()
        // Enters the mode that lists routes.
        vm.onEvent(MainMapEvent.EnterPublicTransportMode)
        // Waits for the list with loading finished.
        vm.waitFor("rutas") { s -> s.displayedPublicTransportRoutesForSheet.any { it.id == south } && !s.isLoadingPublicTransportRoutesList }

        // The code in lower case, a lower-case part of the name and the whole name in upper case
        // must each find exactly one route.
        for ((query, expected) in listOf("cs-$tag" to listOf(south), "SUR $tag".lowercase() to listOf(south), "CARICUAO NORTE $tag" to listOf(north))) {
            // Sends each query.
            vm.onEvent(MainMapEvent.PublicTransportSearchQueryChanged(query))
            // Waits until that query is stored.
            vm.waitFor("búsqueda '$query'") { it.publicTransportSearchQuery == query }
            // Each query leaves only the expected route.
            assertEquals(query, expected, vm.uiState.value.displayedPublicTransportRoutesForSheet.map { it.id })
            // A matching query leaves no error.
            assertNull(vm.uiState.value.publicTransportLoadError)
        }
        // A query matching no route.
        vm.onEvent(MainMapEvent.PublicTransportSearchQueryChanged("ninguna-$tag"))
        // Waits until it is stored.
        vm.waitFor("sin rutas") { it.publicTransportSearchQuery == "ninguna-$tag" }
        // Nothing matches.
        assertTrue(vm.uiState.value.displayedPublicTransportRoutesForSheet.isEmpty())
        // The error quotes the query.
        assertEquals("No se encontraron rutas con 'ninguna-$tag'.", vm.uiState.value.publicTransportLoadError)
    }

    @Test
    fun recentSearchesKeepTheLatestFirstWithoutRepeats() {
        // Built with nobody signed in.
        val vm = mainViewModel()
        // Loads recent searches before adding to them.
        vm.loadRecentSearches()
        // Both names carry the tag so they differ from earlier entries.
        val (first, second) = listOf("Chacao $tag", "El Hatillo $tag")
        // Selecting the first name again moves it to the front without adding a second copy.
        for (name in listOf(first, second, first)) {
            // Each selection becomes the newest recent search.
            vm.onEvent(MainMapEvent.DestinationSelectedFromSearch(PlaceDetail("p-$name", null, name, "Caracas", LatLng(10.49, -66.85))))
            // Waits for each name to reach the front.
            vm.waitFor("'$name' en recientes") { it.recentSearches.firstOrNull() == name }
        }
        // Only the top two entries are compared.
        assertEquals(listOf(first, second), vm.uiState.value.recentSearches.take(2))
        // The repeated name appears once.
        assertEquals(1, vm.uiState.value.recentSearches.count { it == first })
    }

    @Test
    fun privateDriversNearThePassengerAreFoundAndFarOnesNot() {
        // Tens of meters from the passenger, online and with a driver type.
        val near = liveLocation("PRIVATE_DRIVER", LatLng(10.4810, -66.9030), online = true, mapOf("driverType" to "Moto", "vehiclePlate" to "MT-$tag"))
        // Over a hundred kilometers away, so outside the search.
        val far = liveLocation("PRIVATE_DRIVER", LatLng(10.1620, -68.0077), online = true)
        // Next to the passenger but offline, so left out.
        val offline = liveLocation("PRIVATE_DRIVER", LatLng(10.4811, -66.9031), online = false)
        // Built directly in the test's store with a new RouteCommunicationBus, with no activity.
        val pvm = ViewModelProvider(store, viewModelFactory { initializer { PassengerMapViewModel(RouteCommunicationBus()) } })[PassengerMapViewModel::class.java]

        // Starts the search at the passenger's position.
        pvm.startListeningForPrivateDrivers(GeoPoint(10.4806, -66.9036))
        // Waits for the nearby driver to appear.
        idleUntil("el conductor cercano") { pvm.activeDriversOnMap.value.any { it.driverId == near } }
        // Keeps only this test's drivers, since other tests also write positions.
        val mine = pvm.activeDriversOnMap.value.filter { it.driverId in setOf(near, far, offline) }
        // Only the nearby online driver remains; driverType "Moto" shows up as MOTORCYCLE and the
        // plate becomes the label.
        assertEquals(listOf(DriverMapMarkerInfo(near, LatLng(10.4810, -66.9030), "MT-$tag", "MOTORCYCLE")), mine)
    }
}

/**
 * The device's geocoding service for these tests (Robolectric answers no search by name): it knows
 * the places put in [places], by name and by the nearest point.
 */
@Implements(Geocoder::class)
class PlaceBookGeocoder {
    /**
     * A companion list that the tests fill before the view model searches.
     */
    companion object {
        /**
         * Entries stay for the rest of the test run, so test names carry the tag.
         */
        val places = mutableListOf<Address>()
    }

    /**
     * Returns up to max entries whose feature name contains the query, ignoring case; the bounding
     * box is not used.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int, south: Double, west: Double, north: Double, east: Double): List<Address> =
        places.filter { it.featureName.contains(name, ignoreCase = true) }.take(max)

    /**
     * Sorts every entry by the sum of the latitude and longitude gaps, so any point gets the
     * nearest entry whenever the list is not empty.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
        places.sortedBy { abs(it.latitude - latitude) + abs(it.longitude - longitude) }.take(max)
}
