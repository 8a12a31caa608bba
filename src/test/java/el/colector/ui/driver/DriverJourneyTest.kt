/*
 * Launches MainActivity as a newly registered driver and follows the driver side through the main
 * map: going online, the live-location service publishing positions, accepting a nearby private
 * request, starting and completing the trip, rating the passenger and going offline. Two shorter
 * tests cover an associate public driver's route id on his published position and a trip the
 * passenger cancels. Fixtures are written to Firestore without waiting, while every read goes
 * through doc(), which polls waitFor until the success listener has delivered a snapshot. The
 * activity only records the service start, so the tests take the recorded intent and build
 * LiveLocationReporterService themselves. Device positions come from simulateDeviceLocation, and
 * the first test keeps a LocalDirectionsServer on port 18087 running for its duration.
 */
package el.colector.ui.driver

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import el.colector.MainActivity
import el.colector.features.driver_tools_feature.service.LiveLocationReporterService
import el.colector.simulateDeviceLocation
import el.colector.stubs.LocalDirectionsServer
import el.colector.ui.main.UiDriverStatus
import el.colector.util.GeoHashUtils
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * A private driver in the app: online from the main map, his position published by the
 * live-location service, a nearby request opened and accepted, the trip started and completed, the
 * passenger rated, and offline again.
 */
@RunWith(AndroidJUnit4::class)
class DriverJourneyTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    @After
    fun signOut() = auth.signOut()

    /**
     * Gives the screen up to ten seconds to show the text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Polls the condition, letting the UI go idle and sleeping 10 ms between checks, and fails
     * with "Sin llegar a: what" once ten seconds have passed.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Sin llegar a: $what" }
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun doc(collection: String, id: String): DocumentSnapshot {
        var snapshot: DocumentSnapshot? = null
        // Only success is listened for: a failed read leaves snapshot null until waitFor times
        // out.
        db.collection(collection).document(id).get().addOnSuccessListener { snapshot = it }
        waitFor("$collection/$id leído") { snapshot != null }
        return snapshot!!
    }

    @Test
    fun aDriverGoesOnlineTakesANearbyRequestRunsTheTripRatesAndGoesOffline() {
        val passengerId = "pasajero-${UUID.randomUUID()}"
        db.collection("users").document(passengerId).set(mapOf("uid" to passengerId, "role" to "PASSENGER"))
        val requestId = "solicitud-${UUID.randomUUID()}"
        // The request as the passenger's app writes it, a few hundred metres from the driver.
        db.collection("private_ride_requests").document(requestId).set(
            mapOf(
                "passengerId" to passengerId, "passengerName" to "Ana", "status" to "pending_acceptance",
                "originLatLng" to GeoPoint(10.4820, -66.9050), "originAddress" to "Plaza Venezuela",
                "destinationLatLng" to GeoPoint(10.50, -66.88), "destinationAddress" to "Altamira",
                "vehicleType" to "CAR", "vehicleTypeRequested" to "CAR", "estimatedFare" to 5.5,
                "geohash" to GeoHashUtils.encode(10.4820, -66.9050, 5), "requestTimestamp" to FieldValue.serverTimestamp()
            )
        )
        // The device position is set before sign-in and launch, so the map starts next to the
        // request's origin.
        simulateDeviceLocation(LatLng(10.4806, -66.9036))
        LocalDirectionsServer.start(18087)
        val driverId = signInAs(mapOf("role" to "PRIVATE_DRIVER", "nombreCompleto" to "Luis", "privateVehicleType" to "CAR"))

        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText("Desconectado")
                // The online switch is the only toggleable node on the map, and "Desconectado"
                // turns to "En línea" after the click.
                compose.onNode(isToggleable()).performClick()
                waitForText("En línea")

                // The main map started the reporting service; here it runs as the system would run it.
                val intent = shadowOf(app).nextStartedService
                assertEquals(LiveLocationReporterService::class.java.name, intent.component!!.className)
                // The service is built with the recorded intent and started with flags 0 and
                // startId 1, and get() returns the running instance so its flows can be read.
                val service = Robolectric.buildService(LiveLocationReporterService::class.java, intent).create().startCommand(0, 1).get()
                waitFor("servicio en línea") { service.driverConsoleLink.driverStatusFlow.value == UiDriverStatus.ONLINE }
                // This position is sent after the service reports ONLINE, so it is the one
                // expected in driver_live_locations.
                simulateDeviceLocation(LatLng(10.4807, -66.9037))
                waitFor("posición publicada") { doc("driver_live_locations", driverId).exists() }
                val live = doc("driver_live_locations", driverId)
                assertEquals(GeoPoint(10.4807, -66.9037), live.getGeoPoint("location"))
                assertEquals("CAR", live.getString("vehicleType"))
                // The published geohash has to equal the precision-5 encoding of the same point.
                assertEquals(GeoHashUtils.encode(10.4807, -66.9037, 5), live.getString("geohash"))
                assertEquals(GeoPoint(10.4807, -66.9037), service.driverConsoleLink.locationFlow.value)

                // Nearby requests are listed as "origin → destination".
                waitForText("Plaza Venezuela → Altamira")
                compose.onNodeWithText("Plaza Venezuela → Altamira").performClick()
                waitForText("Aceptar Viaje")
                compose.onNodeWithText("Aceptar Viaje").performClick()

                waitForText("Iniciar viaje")
                val accepted = doc("private_ride_requests", requestId)
                assertEquals("accepted", accepted.getString("status"))
                assertEquals(driverId, accepted.getString("driverId"))
                // The driver name comes from the profile's nombreCompleto.
                assertEquals("Luis", accepted.getString("driverName"))
                assertEquals(requestId, doc("users", driverId).getString("activeTripId"))
                // Accepting stamps the trip id on both the driver's and the passenger's user
                // documents.
                assertEquals(requestId, doc("users", passengerId).getString("activeTripId"))
                // With the trip his, each new position also reaches the trip the passenger follows.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
                simulateDeviceLocation(LatLng(10.4812, -66.9044))
                waitFor("posición en el viaje") { doc("private_ride_requests", requestId).getGeoPoint("driverLastKnownLocation") == GeoPoint(10.4812, -66.9044) }

                compose.onNodeWithText("Iniciar viaje").performClick()
                waitForText("Completar viaje")
                compose.onNodeWithText("Completar viaje").performClick()

                waitForText("Califica a tu pasajero")
                // The trip is already marked completed while the rating prompt is still on screen.
                assertEquals("completed", doc("private_ride_requests", requestId).getString("status"))
                compose.onNodeWithContentDescription("5 estrellas").performClick()
                compose.onNodeWithText("Enviar calificación").performClick()
                // The rating counts as saved once ratedByDriver is true on the request.
                waitFor("calificación guardada") { doc("private_ride_requests", requestId).getBoolean("ratedByDriver") == true }

                waitForText("En línea")
                compose.onNode(isToggleable()).performClick()
                waitForText("Desconectado")
                // Going offline deletes the driver's live-location document, and the service
                // reports OFFLINE afterwards.
                waitFor("posición retirada") { !doc("driver_live_locations", driverId).exists() }
                waitFor("servicio fuera de línea") { service.driverConsoleLink.driverStatusFlow.value == UiDriverStatus.OFFLINE }
            }
        } finally {
            // The server is stopped in finally so that port 18087 is freed even when an assertion
            // fails.
            LocalDirectionsServer.stop()
        }
    }

    /** Signs in a new driver with this profile, with the location permission granted. */
    private fun signInAs(profile: Map<String, Any>): String {
        // The account creation is not awaited, and currentUser!! is read right after it.
        auth.createUserWithEmailAndPassword("conductor-${UUID.randomUUID()}@colector.test", "secreta1")
        val driverId = auth.currentUser!!.uid
        // The caller's profile gets uid and profileComplete added, and on a shared key the value
        // on the right side of + wins.
        db.collection("users").document(driverId).set(profile + mapOf("uid" to driverId, "profileComplete" to true))
        // Both location permissions are granted so that going online can start the reporting
        // service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return driverId
    }

    @Test
    fun anAssociateDriverOnlinePublishesHisPositionOnHisRoute() {
        val routeId = "ruta-${UUID.randomUUID()}"
        val driverId = signInAs(mapOf("role" to "PUBLIC_DRIVER", "publicDriverSubRole" to "ASSOCIATE", "associatedRouteId" to routeId))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Desconectado")
            compose.onNode(isToggleable()).performClick()
            waitForText("En línea")
            val intent = shadowOf(app).nextStartedService
            // Here the service only has to publish, so its instance is not kept.
            Robolectric.buildService(LiveLocationReporterService::class.java, intent).create().startCommand(0, 1)
            simulateDeviceLocation(LatLng(10.4900, -66.8950))
            waitFor("posición publicada") { doc("driver_live_locations", driverId).exists() }
            val live = doc("driver_live_locations", driverId)
            // An associate's published position carries his associatedRouteId as
            // currentOperatingRouteId, along with his role.
            assertEquals(routeId, live.getString("currentOperatingRouteId"))
            assertEquals("PUBLIC_DRIVER", live.getString("role"))
        }
    }

    @Test
    fun aTripThePassengerCancelsIsClosedAndTheDriverSeesRequestsAgain() {
        val tripId = "viaje-${UUID.randomUUID()}"
        // The profile already shows the driver online with an active trip, so the map opens on
        // that trip's "Iniciar viaje" control.
        val driverId = signInAs(mapOf("role" to "PRIVATE_DRIVER", "privateVehicleType" to "CAR", "isOnline" to true, "activeTripId" to tripId))
        db.collection("private_ride_requests").document(tripId).set(
            mapOf("passengerId" to "pasajero-x", "driverId" to driverId, "status" to "accepted", "originAddress" to "Chacao", "destinationAddress" to "Petare")
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Iniciar viaje")
            // The status is changed the way a passenger's cancellation would change it, while the
            // driver's screen watches the trip.
            db.collection("private_ride_requests").document(tripId).update("status", "cancelled_passenger")
            waitForText("Viaje cancelado: cerrar")
            compose.onNodeWithText("Viaje cancelado: cerrar").performClick()
            // Closing the cancelled trip takes the driver back to the list of nearby requests.
            waitForText("Solicitudes cercanas")
        }
    }
}
