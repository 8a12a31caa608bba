/*
 * Tests MainViewModel by sending it events and polling its uiState until an expected state
 * arrives, draining the main looper on each poll so callbacks delivered there are run. Results are
 * cross-checked against the Firestore documents the view model writes, and against services
 * started through the shadow application. Location access comes from permissions granted on the
 * shadow application plus simulateDeviceLocation. Each test builds its view model in the store
 * field; tearDown clears that store and signs out, so no user or view model carries over. The fare
 * test bisects a latitude offset to place the destination a few meters either side of each
 * five-kilometer band edge.
 */
package el.colector

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import el.colector.features.driver_tools_feature.service.LiveLocationReporterService
import el.colector.model.PrivateVehicleType
import el.colector.stubs.LocalDirectionsServer
import el.colector.model.TripStatus
import el.colector.ui.main.MainMapEvent
import el.colector.ui.main.MainMapUiState
import el.colector.ui.main.PlaceDetail
import el.colector.ui.main.UiDriverStatus
import java.util.Calendar
import java.util.UUID
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * MainViewModel through its own entry points (onEvent and the calls the screens make), on the
 * Firebase stand-ins, with the device location given to the platform LocationManager.
 */
@RunWith(AndroidJUnit4::class)
class MainViewModelTest {

    /**
     * The application under test, used to grant permissions and to read which services were
     * started.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Default FirebaseAuth instance; tests sign in through it and tearDown signs out of it.
     */
    private val auth = FirebaseAuth.getInstance()
    /**
     * Default Firestore instance, used to seed documents and to read back what the view model
     * wrote.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Holds the view model of each test; clear() in tearDown calls onCleared on every view model
     * it holds.
     */
    private val store = ViewModelStore()
    /**
     * Device position and ride origin; the fare test measures destination distances from it.
     */
    private val origin = LatLng(10.4806, -66.9036)

    @After
    fun tearDown() {
        // Clears the view model before signing out, so the sign-out happens with no view model
        // left in the store.
        store.clear()
        auth.signOut()
        // Runs what the sign-out and the clearing queued on the main looper before the next test.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Idles once after building the view model, so its start-up work queued on the main looper
     * runs before the test sends events.
     */
    private fun viewModel(): MainViewModel = newMainViewModel(store).also { ShadowLooper.idleMainLooper() }

    /**
     * Polls uiState for up to ten seconds; a timeout fails through check with a message holding
     * the label and the state at that moment.
     */
    private fun MainViewModel.waitFor(what: String, condition: (MainMapUiState) -> Boolean) {
        // Deadline taken once, at the start of the wait.
        val end = System.currentTimeMillis() + 10_000
        // The condition is checked before each idle, so a state already reached returns at once.
        while (!condition(uiState.value)) {
            // check throws IllegalStateException with the label and the current state once the
            // deadline has passed.
            check(System.currentTimeMillis() < end) { "Sin llegar a: $what. Estado: ${uiState.value}" }
            // Each turn runs the tasks posted to the main looper, where state updates and
            // callbacks may be delivered.
            ShadowLooper.idleMainLooper()
            // The short sleep gives work on other threads time to post its results.
            Thread.sleep(10)
        }
    }

    /** The device grants location and knows where it is. */
    private fun deviceAt(point: LatLng) {
        // Grants both location permissions on the shadow application, so permission checks by the
        // app pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Gives the device a position for the view model to read.
        simulateDeviceLocation(point)
    }

    /**
     * Creates a new account, writes its users document with the given role, a name of "Usuario"
     * plus the role and a privateVehicleType of CAR, and returns the uid.
     */
    private fun signIn(role: String): String {
        // A random UUID in the address gives each call a new account.
        auth.createUserWithEmailAndPassword("u-${UUID.randomUUID()}@colector.test", "secreta1")
        // Drains the main looper so currentUser is read after the account is created.
        ShadowLooper.idleMainLooper()
        // The uid is taken from the new account and used as the document id.
        val uid = auth.currentUser!!.uid
        db.collection("users").document(uid).set(
            mapOf("uid" to uid, "email" to auth.currentUser!!.email, "role" to role, "name" to "Usuario $role", "privateVehicleType" to "CAR")
        )
        // Drains the main looper so the profile write is handled before the view model is built.
        ShadowLooper.idleMainLooper()
        return uid
    }

    /**
     * Reads one document's status field; returns null when the read has not completed within one
     * idle or the document or field is missing, so callers repeat it inside idleUntil.
     */
    private fun docStatus(collection: String, id: String): String? {
        var status: String? = null
        // The listener fills status only when the read succeeds; a failed read leaves it null.
        db.collection(collection).document(id).get().addOnSuccessListener { status = it.getString("status") }
        // A single drain of the main looper, where the success listener is expected to run.
        ShadowLooper.idleMainLooper()
        return status
    }

    @Test
    fun publicTransportModeListsSearchesSelectsAndLeaves() {
        // A random suffix keeps this route's id apart from routes written in other tests or runs.
        val north = "ruta-norte-${UUID.randomUUID()}"
        val south = "ruta-sur-${UUID.randomUUID()}"
        // Each route has a two-point geometry, which the selection later turns into the polyline.
        db.collection("publicTransportRoutes").document(north).set(
            mapOf("routeName" to "Centro - Norte", "codigoRuta" to "CN1", "geometry" to listOf(GeoPoint(10.48, -66.90), GeoPoint(10.50, -66.89)))
        )
        db.collection("publicTransportRoutes").document(south).set(
            mapOf("routeName" to "Centro - Sur", "codigoRuta" to "CS2", "geometry" to listOf(GeoPoint(10.48, -66.90), GeoPoint(10.46, -66.91)))
        )
        // The view model is built after both routes exist.
        val vm = viewModel()

        vm.onEvent(MainMapEvent.EnterPublicTransportMode)
        // Waits for the north route to be in the sheet with loading finished, so the search below
        // runs over a loaded list.
        vm.waitFor("rutas en la hoja") { state -> state.displayedPublicTransportRoutesForSheet.any { it.id == north } && !state.isLoadingPublicTransportRoutesList }
        // Entering the mode must turn it on in the state.
        assertTrue(vm.uiState.value.isPublicTransportModeActive)

        // The query "norte" is meant to match only "Centro - Norte".
        vm.onEvent(MainMapEvent.PublicTransportSearchQueryChanged("norte"))
        // Waits until the query has been stored before the list is compared.
        vm.waitFor("búsqueda aplicada") { it.publicTransportSearchQuery == "norte" }
        // Only the north route's id is expected after the search.
        assertEquals(listOf(north), vm.uiState.value.displayedPublicTransportRoutesForSheet.map { it.id })

        // Selecting the route loads its details and geometry.
        vm.onEvent(MainMapEvent.SelectPublicTransportRoute(north))
        // Waits for both the id and the loaded details.
        vm.waitFor("ruta seleccionada") { it.selectedPublicTransportRouteId == north && it.selectedPublicTransportRouteDetails != null }
        // The route's GeoPoints become LatLngs in the same order.
        assertEquals(listOf(LatLng(10.48, -66.90), LatLng(10.50, -66.89)), vm.uiState.value.currentRoutePolyline)
        assertEquals("Centro - Norte", vm.uiState.value.selectedPublicTransportRouteDetails!!.name)

        // Leaving the mode is expected to take effect after one idle, with no wait loop.
        vm.onEvent(MainMapEvent.ExitPublicTransportMode)
        // One drain of the main looper before the state is checked.
        ShadowLooper.idleMainLooper()
        // The mode is off after leaving it.
        assertFalse(vm.uiState.value.isPublicTransportModeActive)
        // Leaving the mode also empties the sheet list.
        assertTrue(vm.uiState.value.displayedPublicTransportRoutesForSheet.isEmpty())
    }

    @Test
    fun choosingADestinationPricesTheRideByDistanceRangeAtEachEdge() {
        // Permissions and position are set before the view model is built, so it can read the
        // origin.
        deviceAt(origin)
        // Built after the device is placed so the position is available to it.
        val vm = viewModel()
        // Reports both permissions as granted, which leads the view model to read the device
        // location.
        vm.onEvent(MainMapEvent.PermissionsResult(fineLocationGranted = true, coarseLocationGranted = true))
        // Fares are only asked for once the origin is known.
        vm.waitFor("ubicación del dispositivo") { it.userLocation == origin }

        // Expected fares per five-kilometer band: index 0 covers up to 5000 m and index 5 up to
        // 30000 m; each band costs 1.00 more than the one before, and motorcycles 2.00 less than
        // cars.
        val car = listOf(4.50, 5.50, 6.50, 7.50, 8.50, 9.50)
        val moto = listOf(2.50, 3.50, 4.50, 5.50, 6.50, 7.50)
        // Both vehicle types run through the same six bands, each with its own fare list.
        for ((type, fares) in listOf(PrivateVehicleType.CAR to car, PrivateVehicleType.MOTORCYCLE to moto)) {
            // Leaves any ride mode first, so the second vehicle type starts from the same state as
            // the first.
            vm.onEvent(MainMapEvent.ExitRideRequestMode)
            // Entering private ride mode sets the vehicle type and raises a navigation event.
            vm.onEvent(MainMapEvent.EnterPrivateRideMode(type))
            // Drains the main looper so the mode change is in the state before it is checked.
            ShadowLooper.idleMainLooper()
            // The chosen vehicle type is stored in the state.
            assertEquals(type, vm.uiState.value.selectedVehicleTypeForRide)
            // getContentIfNotHandled consumes the event, so this returns the type once and null on
            // any later read.
            assertEquals(type, vm.uiState.value.initiatePrivateRideNavigationEvent!!.getContentIfNotHandled())
            // Destinations 2 m inside and outside each edge keep the checks clear of how the edge
            // itself is counted; for band 2 a car expects 5.50 at 9998 m and 6.50 at 10002 m.
            for (band in 1..6) {
                // Band edges are 5000, 10000 up to 30000 meters from the origin.
                val edge = band * 5000.0
                // Just inside the edge, the fare is the band's own, with the night surcharge
                // applied by expectedFare.
                assertEquals("$type a ${edge - 2} m", expectedFare(fares[band - 1]), fareFor(vm, edge - 2))
                // Just outside the edge falls in the next band, or past the last one for band 6.
                val above = fareFor(vm, edge + 2)
                // Bands 1 to 5 have a next band to price against.
                if (band < 6) {
                    assertEquals("$type a ${edge + 2} m", expectedFare(fares[band]), above)
                } else {
                    // At 30002 m no fare is given; instead the state carries an out-of-range
                    // message.
                    assertNull(above)
                    // The out-of-range error is checked word for word.
                    assertEquals("Distancia fuera del rango de tarifas cubierto.", vm.uiState.value.generalErrorMessage)
                }
            }
        }
    }

    /** Picks a destination [meters] north of the origin from the search results and asks for the fare. */
    private fun fareFor(vm: MainViewModel, meters: Double): Double? {
        // Bisects a latitude offset in degrees between 0 and 1; one degree north spans far more
        // than the 30002 m the test needs, so the target is always inside.
        var low = 0.0
        var high = 1.0
        // distanceBetween writes its distance in meters into result[0].
        val result = FloatArray(1)
        // Sixty halvings shrink the interval to well under a millimeter of latitude.
        repeat(60) {
            val mid = (low + high) / 2
            Location.distanceBetween(origin.latitude, origin.longitude, origin.latitude + mid, origin.longitude, result)
            // low always stays on the side nearer than meters, so the destination ends just short
            // of the wanted distance.
            if (result[0] < meters) low = mid else high = mid
        }
        // Moves only the latitude, straight north of the origin.
        val destination = LatLng(origin.latitude + low, origin.longitude)
        // The id carries the distance, so each pick is a different place.
        vm.onEvent(MainMapEvent.DestinationSelectedFromSearch(PlaceDetail("d$meters", null, "Destino", "Calle 1", destination)))
        // Waits until the picked destination is in the state.
        vm.waitFor("destino elegido") { it.selectedDestination?.latLng == destination }
        // Confirming the details is what triggers the fare calculation.
        vm.onEvent(MainMapEvent.ConfirmRideRequestDetails)
        // Ends when loading is over and either a fare or an error has arrived, since past the last
        // band only an error comes.
        vm.waitFor("tarifa calculada") { !it.isLoadingFare && (it.estimatedFare != null || it.generalErrorMessage != null) }
        // Null when no fare was set, as past the last band.
        return vm.uiState.value.estimatedFare
    }

    // The night surcharge (21:00 to 05:59) applies to every fare asked for at that time.
    private fun expectedFare(base: Double): Double {
        // The hour is read at each call, from the device clock in its default time zone.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // With the surcharge, a car's 4.50 becomes 5.85 and 9.50 becomes 12.35.
        val fare = if (hour >= 21 || hour < 6) base * 1.30 else base
        // Rounds to cents, as in 5.85 rather than 5.8500000000000005.
        return (fare * 100).roundToInt() / 100.0
    }

    @Test
    fun goingOnlineIsRefusedWithoutLocationPermissionAndAcceptedWithIt() {
        // The driver is signed in before any permission is granted.
        val uid = signIn("PRIVATE_DRIVER")
        // Built without location permission, so the first attempt is refused.
        val vm = viewModel()

        // Without location permission the request to go online is refused.
        vm.onEvent(MainMapEvent.SetDriverOnlineStatus(uid, desiredOnlineStatus = true))
        // Waits for the exact refusal message.
        vm.waitFor("rechazo") { it.generalErrorMessage == "Se requiere permiso de ubicación para conectarse." }
        // The refusal leaves the driver offline.
        assertFalse(vm.uiState.value.isDriverOnline)
        // nextStartedService is null when no service was started, so the refusal started nothing.
        assertNull(shadowOf(app).nextStartedService)

        // Grants permissions and places the device before the second attempt.
        deviceAt(origin)
        // The view model only learns of the grant through this event.
        vm.onEvent(MainMapEvent.PermissionsResult(fineLocationGranted = true, coarseLocationGranted = true))
        // Waits until the grant is in the state before retrying.
        vm.waitFor("permiso registrado") { it.fineLocationPermissionGranted }
        vm.onEvent(MainMapEvent.SetDriverOnlineStatus(uid, desiredOnlineStatus = true))
        // Waits for online with the status load finished, so the error and status checks below see
        // the final state.
        vm.waitFor("conductor en línea") { it.isDriverOnline && !it.isLoadingUserStatus }
        assertEquals(UiDriverStatus.ONLINE, vm.uiState.value.driverStatus)
        assertNull(vm.uiState.value.generalErrorMessage)
        // Null until the users document has been read.
        var online: Boolean? = null
        // The same field name the view model is expected to write when going online.
        db.collection("users").document(uid).get().addOnSuccessListener { online = it.getBoolean("isOnline") }
        // Polls until Firestore shows isOnline true for the driver.
        idleUntil("isOnline en Firestore") { online == true }
        // nextStartedService also removes the intent it returns; the one started here must target
        // LiveLocationReporterService.
        assertEquals(LiveLocationReporterService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun aRideRequestIsCreatedAndItsStatusFollowed() {
        // A passenger is signed in, since the request is written for the current user.
        val passengerId = signIn("PASSENGER")
        // Built after sign-in so it sees the passenger.
        val vm = viewModel()
        // Destination of the request, checked later in its document.
        val destination = LatLng(10.50, -66.88)

        // The last argument is the estimated fare passed with the request.
        vm.onEvent(MainMapEvent.SubmitRideRequest(origin, "Plaza Venezuela", destination, "Altamira", PrivateVehicleType.CAR, 5.5))
        // Waits for the trip id and the end of submission.
        vm.waitFor("solicitud creada") { it.currentTripId != null && !it.isSubmittingRide }
        // The trip id is the id of the request document read below.
        val tripId = vm.uiState.value.currentTripId!!
        // A new request leaves the passenger searching for a driver.
        assertTrue(vm.uiState.value.isSearchingForDriver)

        // Null until the request document has been read.
        var request: Map<String, Any?>? = null
        // Reads four fields of the request into a map for the checks below.
        db.collection("private_ride_requests").document(tripId).get().addOnSuccessListener { doc ->
            request = listOf("status", "originLatLng", "destinationLatLng", "passengerId").associateWith { doc.get(it) }
        }
        // Null until the passenger's document has been read.
        var activeTripId: String? = null
        // The passenger's document should point at the new trip.
        db.collection("users").document(passengerId).get().addOnSuccessListener { activeTripId = it.getString("activeTripId") }
        // Waits until both reads have completed.
        idleUntil("documentos leídos") { request != null && activeTripId != null }
        // A new request is stored as pending acceptance.
        assertEquals(TripStatus.PENDING_ACCEPTANCE.value, request!!["status"])
        // Origin and destination are stored as GeoPoints built from the LatLngs given.
        assertEquals(GeoPoint(origin.latitude, origin.longitude), request!!["originLatLng"])
        assertEquals(GeoPoint(destination.latitude, destination.longitude), request!!["destinationLatLng"])
        // The request belongs to the signed-in passenger.
        assertEquals(passengerId, request!!["passengerId"])
        // The passenger's activeTripId is the new request's id.
        assertEquals(tripId, activeTripId)

        // A driver accepts it: the passenger's state follows the trip.
        db.collection("private_ride_requests").document(tripId).update(mapOf("status" to TripStatus.ACCEPTED.value, "driverId" to "conductor-1"))
        // Waits for the acceptance to reach the state.
        vm.waitFor("viaje aceptado") { it.currentTripDetails?.status == TripStatus.ACCEPTED.value }
        // Acceptance ends the search for a driver.
        assertFalse(vm.uiState.value.isSearchingForDriver)
        // The driver id written to the document reaches the state.
        assertEquals("conductor-1", vm.uiState.value.currentTripDetails!!.driverId)

        // A second direct write moves the trip on.
        db.collection("private_ride_requests").document(tripId).update("status", TripStatus.ONGOING.value)
        // Waits for the ONGOING status to reach the state.
        vm.waitFor("viaje en curso") { it.currentTripDetails?.status == TripStatus.ONGOING.value }

        // A third direct write completes the trip.
        db.collection("private_ride_requests").document(tripId).update("status", TripStatus.COMPLETED.value)
        // A completed trip is handed over for rating under the same id.
        vm.waitFor("viaje completado") { it.completedTripForRating?.id == tripId }
    }

    @Test
    fun aDriverAcceptsARequestStartsTheTripAndCompletesIt() {
        // A random passenger id, with no account behind it, only a users document.
        val passengerId = "pasajero-${UUID.randomUUID()}"
        // The passenger's document is needed for the driver's side to work on.
        db.collection("users").document(passengerId).set(mapOf("uid" to passengerId, "role" to "PASSENGER"))
        // A random request id, so no earlier request is found.
        val requestId = "solicitud-${UUID.randomUUID()}"
        // The request is written before the driver signs in, already pending acceptance.
        db.collection("private_ride_requests").document(requestId).set(
            mapOf(
                "passengerId" to passengerId, "passengerName" to "Ana", "status" to TripStatus.PENDING_ACCEPTANCE.value,
                "originLatLng" to GeoPoint(10.4806, -66.9036), "originAddress" to "Plaza Venezuela",
                "destinationLatLng" to GeoPoint(10.50, -66.88), "destinationAddress" to "Altamira",
                "vehicleType" to "CAR", "estimatedFare" to 5.5
            )
        )
        // The driver signs in after the seed writes, so currentUser is the driver from here on.
        val driverId = signIn("PRIVATE_DRIVER")
        // Grants location and places the device for the driver.
        deviceAt(origin)
        // Built after the driver has signed in.
        val vm = viewModel()
        // Waits for the driver's profile before acting as him.
        vm.waitFor("perfil del conductor") { it.currentUser?.uid == driverId }

        // Asks the view model to load the request into viewedRideRequestDetails.
        vm.onEvent(MainMapEvent.PrepareToNavigateToRideDetails(requestId))
        // Waits until that request is loaded.
        idleUntil("detalle de la solicitud") { vm.viewedRideRequestDetails.value?.id == requestId }
        // Loading must be finished once the details are there.
        assertFalse(vm.isLoadingRideDetails().value)

        // Accepts the request that was loaded.
        vm.acceptRideRequest(vm.viewedRideRequestDetails.value!!)
        // Waits for the trip to become the driver's with status ACCEPTED.
        vm.waitFor("viaje activo del conductor") { it.currentTripDetails?.id == requestId && it.currentTripDetails?.status == TripStatus.ACCEPTED.value }
        // The accepted trip carries this driver's id.
        assertEquals(driverId, vm.uiState.value.currentTripDetails!!.driverId)
        // Acceptance must not leave the submitting flag on.
        assertFalse(vm.uiState.value.isSubmittingRide)

        // Started before the trip and stopped in finally, so the port is freed even when an
        // assertion inside fails.
        LocalDirectionsServer.start(18087)
        try {
            // Starts the trip the driver has accepted.
            vm.startActiveTrip()
            // The document must move to ONGOING before the state is checked.
            idleUntil("viaje iniciado") { docStatus("private_ride_requests", requestId) == TripStatus.ONGOING.value }
            // The state must follow the document.
            vm.waitFor("estado en curso") { it.currentTripDetails?.status == TripStatus.ONGOING.value }
            // The trip under way draws its route, asked for to Directions.
            vm.waitFor("ruta del viaje") { it.privateRidePolyline.orEmpty().size > 2 }
            // The route starts at the origin's latitude and ends at the destination's, within 1e-5
            // degrees.
            assertEquals(10.4806, vm.uiState.value.privateRidePolyline!!.first().latitude, 1e-5)
            assertEquals(10.50, vm.uiState.value.privateRidePolyline!!.last().latitude, 1e-5)
        } finally {
            // Stopped whether or not the checks above passed.
            LocalDirectionsServer.stop()
        }
        // The state's destination is the request's destination.
        assertEquals(LatLng(10.50, -66.88), vm.uiState.value.destinationLatLng)

        // Completes the ongoing trip.
        vm.completeActiveTrip()
        // Waits for COMPLETED in the document.
        idleUntil("viaje completado") { docStatus("private_ride_requests", requestId) == TripStatus.COMPLETED.value }
        // "?" marks a document not yet read, so null can only mean activeTripId was read and found
        // empty.
        var driverTrip: String? = "?"
        // Same mark for the passenger's document.
        var passengerTrip: String? = "?"
        // Reads the driver's activeTripId.
        db.collection("users").document(driverId).get().addOnSuccessListener { driverTrip = it.getString("activeTripId") }
        // Reads the passenger's activeTripId.
        db.collection("users").document(passengerId).get().addOnSuccessListener { passengerTrip = it.getString("activeTripId") }
        // Completion must clear activeTripId on both users.
        idleUntil("usuarios liberados") { driverTrip == null && passengerTrip == null }
        // Waits until the driver's state has left ONGOING.
        vm.waitFor("viaje del conductor terminado") { it.currentTripDetails?.status != TripStatus.ONGOING.value }
    }
}
