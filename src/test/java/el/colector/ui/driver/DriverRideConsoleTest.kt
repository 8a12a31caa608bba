/*
 * Checks that the driver's console lists only pending requests of the driver's vehicle type near
 * his reported location, and only while he is online. The console helper creates a signed-in
 * driver profile and builds the view model over a DriverConsoleLink. The request helper writes
 * request documents with a precision-9 geohash. After setup, the test drives the console only
 * through the link: it pushes a location, then online, then offline, and reads the nearbyRequests
 * keys after each main-looper idle.
 */
package el.colector.ui.driver

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import el.colector.ui.main.UiDriverStatus
import el.colector.util.DriverConsoleLink
import el.colector.util.GeoHashUtils
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules of the driver's console of nearby requests, fed by the link the live-location service writes. */
@RunWith(AndroidJUnit4::class)
class DriverRideConsoleTest {

    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * The driver's reported position. The car and accepted requests lie a few thousandths of a
     * degree from it, so only their type and status can keep them off the list.
     */
    private val here = GeoPoint(10.4806, -66.9036)

    @After
    fun signOut() = auth.signOut()

    /**
     * Runs every task queued on Robolectric's paused main looper, so listeners and view-model
     * coroutines deliver results before the next assertion reads uiState.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A signed-in private driver of [vehicleType] with his console open. */
    private fun console(email: String, vehicleType: String, link: DriverConsoleLink): DriverRideConsoleViewModel = runBlocking {
        // Each call creates a new account and signs it in, so each test needs its own email; a
        // repeated one would make creation fail.
        val uid = auth.createUserWithEmailAndPassword(email, "secreto1").await().user!!.uid
        firestore.collection("users").document(uid)
            .set(mapOf("role" to "PRIVATE_DRIVER", "privateVehicleType" to vehicleType)).await()
        // Idling right after construction lets the view model's start-up work finish before any
        // request is written.
        DriverRideConsoleViewModel(auth, firestore, link).also { idle() }
    }

    /** A request as the passenger's app writes it. */
    private fun request(id: String, vehicleType: String, at: GeoPoint, status: String = "pending_acceptance") = runBlocking {
        // The geohash is encoded from the same point as origin, so a lookup by geohash and the
        // stored origin agree; status defaults to pending_acceptance.
        firestore.collection("private_ride_requests").document(id).set(
            mapOf(
                "passengerId" to "p-$id", "status" to status, "origin" to at, "originAddress" to "Origen",
                "geohash" to GeoHashUtils.encode(at.latitude, at.longitude, 9),
                "requestTimestamp" to FieldValue.serverTimestamp(),
                "vehicleType" to vehicleType, "vehicleTypeRequested" to vehicleType
            )
        ).await()
    }

    @Test
    fun onlyPendingRequestsOfHisTypeInHisAreaAreListedAndOnlyWhileOnline() {
        val link = DriverConsoleLink()
        val vm = console("console2@colector.test", "MOTORCYCLE", link)
        // Two kilometres off, in the last sub-cell of the driver's area (geohash d9b7tz...).
        request("console2-moto", "MOTORCYCLE", GeoPoint(10.4976, -66.8956))
        request("console2-car", "CAR", GeoPoint(10.4801, -66.9030))
        request("console2-far", "MOTORCYCLE", GeoPoint(8.5897, -71.1561))
        request("console2-taken", "MOTORCYCLE", GeoPoint(10.4801, -66.9030), status = "accepted")

        // With a location but no online status pushed, the list stays empty.
        link.updateLocation(here)
        idle()
        assertEquals(emptySet<String>(), vm.uiState.value.nearbyRequests.keys)

        // Online with a known location, only the pending MOTORCYCLE request inside the area is
        // listed; the car, far and accepted requests are each dropped by a different rule.
        link.updateDriverStatus(UiDriverStatus.ONLINE)
        idle()
        assertEquals(setOf("console2-moto"), vm.uiState.value.nearbyRequests.keys)

        // Going offline empties the list instead of keeping the earlier entries.
        link.updateDriverStatus(UiDriverStatus.OFFLINE)
        idle()
        assertEquals(emptySet<String>(), vm.uiState.value.nearbyRequests.keys)
    }
}
