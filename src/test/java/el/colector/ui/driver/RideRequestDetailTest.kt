/*
 * Checks two cases on the request detail screen. A request already accepted by another driver
 * shows no accept button, and pressing accept on an open request while the driver is offline
 * changes neither request. The test seeds both requests and an offline driver profile, then builds
 * the main view model in its own ViewModelStore. It waits until that view model holds the driver
 * as current user. The screen is keyed on a mutable request id, so changing the id rebuilds it for
 * the other request within one composition.
 */
package el.colector.ui.driver

import android.app.Application
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelStore
import androidx.navigation.compose.rememberNavController
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.idleUntil
import el.colector.newMainViewModel
import el.colector.ui.RideRequestDetailScreen
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules of accepting from a request's detail. */
@RunWith(AndroidJUnit4::class)
class RideRequestDetailTest {

    @get:Rule
    val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Owns the view model made by newMainViewModel; clearing it in tearDown ends that view model
     * after each test.
     */
    private val store = ViewModelStore()

    @After
    fun tearDown() {
        store.clear()
        auth.signOut()
    }

    /**
     * An open request is written with a null driverId, and the final assertNull checks that it
     * stays unset.
     */
    private fun request(id: String, status: String, driverId: String? = null) = db.collection("private_ride_requests").document(id).set(
        mapOf(
            "passengerId" to "pasajero-$id", "passengerName" to "Ana", "status" to status, "driverId" to driverId,
            "originAddress" to "Plaza Venezuela", "destinationAddress" to "Altamira", "vehicleTypeRequested" to "CAR"
        )
    )

    private fun doc(id: String): DocumentSnapshot = runBlocking { db.collection("private_ride_requests").document(id).get().await() }

    @Test
    fun aRequestAlreadyAcceptedOffersNoAcceptAndAnOfflineDriverCannotAccept() {
        val taken = "tomada-${UUID.randomUUID()}"
        val open = "abierta-${UUID.randomUUID()}"
        request(taken, "accepted", driverId = "otro-conductor")
        request(open, "pending_acceptance")
        auth.createUserWithEmailAndPassword("detalle-${UUID.randomUUID()}@colector.test", "secreta1")
        val driverId = auth.currentUser!!.uid
        db.collection("users").document(driverId)
            .set(mapOf("uid" to driverId, "role" to "PRIVATE_DRIVER", "privateVehicleType" to "CAR", "isOnline" to false))
        val vm = newMainViewModel(store)
        // Waiting for the profile ensures the screen sees an offline driver, not a missing user,
        // when accept is pressed.
        idleUntil("perfil del conductor") { vm.uiState.value.currentUser?.uid == driverId }

        var shown by mutableStateOf(taken)
        // key(shown) discards the screen's remembered state, its nav controller included, whenever
        // the id changes, so the second request loads from scratch.
        compose.setContent { key(shown) { RideRequestDetailScreen(rememberNavController(), vm, shown) } }
        // The status text appearing shows that the taken request has loaded; only then does the
        // missing accept button mean anything.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("accepted")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, compose.onAllNodes(hasText("Aceptar Viaje")).fetchSemanticsNodes().size)

        // An open request offers the accept, which a driver offline cannot use.
        shown = open
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Aceptar Viaje")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Aceptar Viaje").performClick()
        compose.waitForIdle()
        // After the offline accept, the open request keeps its pending status and no driver, and
        // the taken one still belongs to the other driver.
        assertEquals("pending_acceptance", doc(open).getString("status"))
        assertNull(doc(open).getString("driverId"))
        assertEquals("otro-conductor", doc(taken).getString("driverId"))
    }
}
