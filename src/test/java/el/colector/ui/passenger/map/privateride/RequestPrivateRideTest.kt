/*
 * Drives MainActivity through whole private-ride requests: each test signs in a fresh passenger,
 * launches the activity, picks a car ride and a destination, then plays the driver's side by
 * writing status changes to the request's Firestore document and waiting for the screen to react.
 * The helpers share the process-wide FirebaseAuth and FirebaseFirestore instances and the
 * LocalDirectionsServer, which setUp starts and tearDown stops. Firestore and auth callbacks run
 * on the main looper, so every read from the database is followed by ShadowLooper.idleMainLooper
 * before its result is used. signInPassenger must run before launch, so the user document,
 * location permissions and device location already exist when the map opens.
 */
package el.colector.ui.passenger.map.privateride

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.Query
import el.colector.MainActivity
import el.colector.model.TripStatus
import el.colector.simulateDeviceLocation
import el.colector.stubs.LocalDirectionsServer
import el.colector.ui.main.MainMapEvent
import el.colector.util.GeoHashUtils
import java.lang.reflect.Proxy
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * A signed-in passenger asks for a private ride from the main map, through MainActivity, the
 * request screen and MainViewModel, on the Firebase stand-ins, the device location given to the
 * platform LocationManager, places from the platform Geocoder and routes from LocalDirectionsServer.
 */
@RunWith(AndroidJUnit4::class)
class RequestPrivateRideTest {

    /**
     * Empty rule: ActivityScenario launches the activity, and the rule only finds and drives its
     * Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * FirebaseAuth.getInstance returns one lazy instance for the whole process, so accounts and
     * the signed-in user outlive a single test.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val origin = LatLng(10.4806, -66.9036)
    private val altamira = LatLng(10.5006, -66.8836)

    @Before
    fun setUp() {
        // Routes for the fare, distance and duration come from this server, so it must be running
        // before any car ride is opened.
        LocalDirectionsServer.start(18087)
        // On a device the maps SDK sets up its camera factory when Play services load; here it gets
        // one that makes inert camera updates, so the screen may center its map.
        CameraUpdateFactory.zza(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICameraUpdateFactoryDelegate::class.java)) { _, _, _ ->
            ObjectWrapper.wrap(Unit)
        } as ICameraUpdateFactoryDelegate)
    }

    @After
    fun tearDown() {
        LocalDirectionsServer.stop()
        // signOut posts its listener calls to the main looper; idling it runs them before the next
        // test starts.
        auth.signOut()
        ShadowLooper.idleMainLooper()
    }

    private fun signInPassenger(): String {
        // The auth task completes at once and signs the account in, so currentUser is read on the
        // next line without waiting. A random email keeps this from failing with a collision,
        // because accounts are kept for the whole process.
        auth.createUserWithEmailAndPassword("pasajero-${UUID.randomUUID()}@colector.test", "secreta1")
        val uid = auth.currentUser!!.uid
        db.collection("users").document(uid).set(
            mapOf("email" to auth.currentUser!!.email, "role" to "PASSENGER", "profileComplete" to true, "hasCompletedInitialLocationSetup" to true)
        )
        // Permissions are granted before the location is set and before the activity is launched,
        // so the map's first location lookup is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        simulateDeviceLocation(origin)
        ShadowLooper.idleMainLooper()
        return uid
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun request(id: String): DocumentSnapshot {
        var doc: DocumentSnapshot? = null
        // The success listener runs on the main looper, so doc stays null until the idle below;
        // the !! then fails the test if the read never succeeded.
        db.collection("private_ride_requests").document(id).get().addOnSuccessListener { doc = it }
        ShadowLooper.idleMainLooper()
        return doc!!
    }

    private fun place(point: LatLng, name: String) = Address(Locale("es", "VE")).apply {
        latitude = point.latitude
        longitude = point.longitude
        featureName = name
        locality = "Caracas"
        // This address line is the text the search suggestions show and the one the tests click.
        setAddressLine(0, "$name, Caracas")
    }

    /** From the main map: car, origin at the device's location. */
    private fun openCarRide() {
        waitForText("Transporte público")
        compose.onNodeWithText("Carro").performClick()
        waitForText("Solicitar viaje en Carro")
        // Lets the screen request location first, so the fix sent next reaches the updates it
        // asked for when it opened.
        compose.waitForIdle()
        simulateDeviceLocation(origin)
        waitForText("Ubicación actual (manual)")
    }

    /** A car ride whose destination is searched by name: route and fare shown. */
    private fun openCarRideWithRouteTo(scenario: ActivityScenario<MainActivity>, destination: LatLng, name: String) {
        openCarRide()
        // The geocoder must return the place before the name is typed, so the search that follows
        // finds it.
        scenario.onActivity { shadowOf(it.privateRideViewModel.geocoder).setFromLocation(listOf(place(destination, name))) }
        // The destination field is found as the editable node labelled "Destino".
        compose.onNode(hasSetTextAction() and hasText("Destino")).performTextInput(name)
        waitForText("$name, Caracas")
        compose.onNodeWithText("$name, Caracas").performClick()
        waitForFare()
    }

    private fun waitForFare() =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Tarifa Estimada", substring = true)).fetchSemanticsNodes().isNotEmpty() }

    // The night surcharge (21:00 to 05:59) applies to every fare asked for at that time.
    private fun nightOr(base: Double): Double {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Between 21:00 and 05:59 the fare is raised by 30% and rounded to cents: 4.50 × 130 =
        // 585, so 5.85.
        return if (hour >= 21 || hour < 6) Math.round(base * 130) / 100.0 else base
    }

    @Test
    fun aPassengerRequestsACarRideAndFollowsItToTheEnd() {
        val passengerId = signInPassenger()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openCarRideWithRouteTo(scenario, altamira, "Altamira")
            // About 3.1 km along the route: the car's first distance band.
            val fare = nightOr(4.50)
            // The expected text formats the fare with two decimals, for example "Tarifa Estimada:
            // $4.50" by day.
            compose.onNodeWithText("Tarifa Estimada: $${String.format("%.2f", fare)}").assertExists()
            compose.onNodeWithText("Distancia: 3.1 km").assertExists()
            compose.onNodeWithText("Duración: 6 min").assertExists()

            compose.onNodeWithText("Confirmar Solicitud de Carro").performScrollTo().assertIsEnabled().performClick()
            waitForText("Buscando conductor...")
            var tripId: String? = null
            // currentTripId is read from the view model on each poll; it stays null until the
            // request has been created.
            compose.waitUntil(10_000) { scenario.onActivity { tripId = it.mainViewModel.uiState.value.currentTripId }; tripId != null }

            // One request, found by a nearby car driver's query (DriverRideConsoleViewModel's).
            val prefix = GeoHashUtils.encode(origin.latitude + 0.001, origin.longitude, 9).substring(0, 5)
            var found: List<String>? = null
            db.collection("private_ride_requests")
                .whereEqualTo("status", "pending_acceptance")
                .whereEqualTo("vehicleTypeRequested", "CAR")
                .whereGreaterThanOrEqualTo("geohash", prefix)
                .whereLessThan("geohash", prefix + "z")
                .orderBy("geohash")
                .orderBy("requestTimestamp", Query.Direction.DESCENDING)
                .get().addOnSuccessListener { result -> found = result.documents.filter { it.getString("passengerId") == passengerId }.map { it.id } }
            ShadowLooper.idleMainLooper()
            // Exactly one match is expected, and it must be the trip the view model holds.
            assertEquals(listOf(tripId), found)
            val doc = request(tripId!!)
            assertEquals(GeoPoint(altamira.latitude, altamira.longitude), doc.get("destinationLatLng"))
            assertEquals("Altamira, Caracas", doc.getString("destinationAddress"))
            // Doubles are compared within 1e-9, so only a real difference in the stored fare fails
            // the check.
            assertEquals(fare, doc.get("estimatedFare") as Double, 1e-9)

            // The passenger follows it: a driver accepts, starts and completes the trip.
            db.collection("private_ride_requests").document(tripId!!)
                .update(mapOf("status" to TripStatus.ACCEPTED.value, "driverId" to "conductor-1", "driverName" to "Luis"))
            waitForText("Tu conductor, Luis, está en camino.")
            compose.onNodeWithText("Cancelar viaje").assertExists()
            db.collection("private_ride_requests").document(tripId!!).update("status", TripStatus.ONGOING.value)
            waitForText("Viaje en curso")
            db.collection("private_ride_requests").document(tripId!!).update("status", TripStatus.COMPLETED.value)
            waitForText("Viaje en estado: Completed")
            // Leaving now keeps the trip completed.
            compose.onNodeWithContentDescription("Volver").performClick()
            waitForText("Transporte público")
            assertEquals(TripStatus.COMPLETED.value, request(tripId!!).getString("status"))
        }
    }

    /** Submits the ride on screen and gives its request's id. */
    private fun submit(scenario: ActivityScenario<MainActivity>): String {
        compose.onNodeWithText("Confirmar Solicitud de Carro").performScrollTo().performClick()
        waitForText("Buscando conductor...")
        var tripId: String? = null
        compose.waitUntil(10_000) { scenario.onActivity { tripId = it.mainViewModel.uiState.value.currentTripId }; tripId != null }
        return tripId!!
    }

    @Test
    fun aRequestWhoseDestinationWasClearedIsRefused() {
        val passengerId = signInPassenger()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openCarRideWithRouteTo(scenario, altamira, "Altamira")
            // Editing the destination drops it; the button stays, but the request is not sent.
            compose.onNode(hasSetTextAction() and hasText("Altamira, Caracas")).performTextClearance()
            compose.onNodeWithText("Confirmar Solicitud de Carro").performScrollTo().assertIsEnabled().performClick()
            compose.waitForIdle()
            // The refused send shows only in this log line, so the log is checked to prove the
            // click was handled.
            assertTrue(ShadowLog.getLogsForTag("RPRS_Controls").any { it.msg == "Intento de enviar solicitud con datos incompletos..." })
            compose.onNodeWithText("Ingresa los detalles de tu viaje").assertExists()
            // No trip id means nothing was sent.
            scenario.onActivity { assertNull(it.mainViewModel.uiState.value.currentTripId) }
            // The system back key leaves the screen as its arrow does: "Carro" opens it again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            openCarRide()
        }
        var requests: Int? = null
        // The activity is closed here, so the count covers everything this passenger sent; 0, not
        // null, also proves the query ran.
        db.collection("private_ride_requests").whereEqualTo("passengerId", passengerId).get().addOnSuccessListener { requests = it.documents.size }
        ShadowLooper.idleMainLooper()
        assertEquals(0, requests)
    }

    @Test
    fun thePassengerCancelsHisRideWhilePendingAndOnceAccepted() {
        val passengerId = signInPassenger()
        // A random driver id keeps this driver's user document apart from those of other tests.
        val driverId = "conductor-${UUID.randomUUID()}"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openCarRideWithRouteTo(scenario, altamira, "Altamira")
            val pending = submit(scenario)
            // Going back while a driver is sought cancels the request.
            compose.onNodeWithContentDescription("Volver").performClick()
            waitForText("Transporte público")
            assertEquals(TripStatus.CANCELLED_PASSENGER.value, request(pending).getString("status"))

            openCarRideWithRouteTo(scenario, altamira, "Altamira")
            val accepted = submit(scenario)
            // The driver's document holds the trip before the acceptance, so the check at the end
            // shows that cancelling clears it.
            db.collection("users").document(driverId).set(mapOf("activeTripId" to accepted))
            db.collection("private_ride_requests").document(accepted)
                .update(mapOf("status" to TripStatus.ACCEPTED.value, "driverId" to driverId, "driverName" to "Ana"))
            waitForText("Cancelar viaje")
            compose.onNodeWithText("Cancelar viaje").performClick()
            waitForText("Transporte público")
            assertEquals(TripStatus.CANCELLED_PASSENGER.value, request(accepted).getString("status"))
        }
        // Neither he nor the driver who took the trip still has it.
        for (user in listOf(passengerId, driverId)) {
            // Both user documents are read after the activity has closed, and neither may still
            // hold activeTripId.
            var doc: DocumentSnapshot? = null
            db.collection("users").document(user).get().addOnSuccessListener { doc = it }
            ShadowLooper.idleMainLooper()
            assertNull(doc!!.get("activeTripId"))
        }
    }

    @Test
    fun anExpiredRequestLeavesTheScreenAndADriverCancellingReturnsToTheForm() {
        signInPassenger()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openCarRideWithRouteTo(scenario, altamira, "Altamira")
            val expired = submit(scenario)
            // The screen must react to an expiry written by someone else and return to the map
            // with a message.
            db.collection("private_ride_requests").document(expired).update("status", "expired")
            waitForText("Transporte público")
            scenario.onActivity { assertEquals("Ningún conductor aceptó tu solicitud a tiempo.", it.mainViewModel.uiState.value.generalErrorMessage) }

            // This time the destination is a point on the map (what a tap there sends).
            openCarRide()
            val chacao = LatLng(10.4961, -66.8530)
            scenario.onActivity {
                shadowOf(it.mainViewModel.geocoder).setFromLocation(listOf(place(chacao, "Chacao")))
                // The geocoder is set in the same block before the event, so reverse geocoding the
                // tapped point yields Chacao.
                it.mainViewModel.onEvent(MainMapEvent.SelectPassengerDestination(chacao))
            }
            waitForText("Chacao, Caracas")
            waitForFare()
            val cancelled = submit(scenario)
            // The stored destination is the tapped point itself, not a place found by search.
            assertEquals(GeoPoint(chacao.latitude, chacao.longitude), request(cancelled).get("destinationLatLng"))
            db.collection("private_ride_requests").document(cancelled)
                .update(mapOf("status" to TripStatus.ACCEPTED.value, "driverId" to "conductor-3", "driverName" to "Pedro"))
            waitForText("Tu conductor, Pedro, está en camino.")
            db.collection("private_ride_requests").document(cancelled).update("status", TripStatus.CANCELLED_DRIVER.value)
            // A driver's cancellation after acceptance returns to the request form rather than to
            // the map.
            waitForText("Ingresa los detalles de tu viaje")
            scenario.onActivity { assertEquals("El viaje fue cancelado.", it.mainViewModel.uiState.value.generalErrorMessage) }
        }
    }
}
