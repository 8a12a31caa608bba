/*
 * Drives IncidentReportDialog through the Compose test rule and checks what lands in the
 * map_incidents collection and what MapIncidentsViewModel exposes. The dialog gets a fused
 * location client and a dismiss callback that sets dismissed, so a test can tell when the dialog
 * closes itself. The device position comes from simulateDeviceLocation, and a sign-in comes from
 * creating an account on the shared FirebaseAuth. The @After sign-out keeps one test's user from
 * carrying into the next.
 */
package el.colector.features.incident_reporting

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import el.colector.data.repository.IncidentRepository
import el.colector.simulateDeviceLocation
import el.colector.ui.viewmodel.MapIncidentsViewModel
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Reporting an incident through its dialog, on the Firestore, Auth and location stand-ins, and the active list. */
@RunWith(AndroidJUnit4::class)
class IncidentReportingTest {

    @get:Rule
    val composeRule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    private val incidents = firestore.collection("map_incidents")
    /**
     * Set by the dialog's dismiss callback. JUnit builds a new instance for each test, so it
     * starts false every time.
     */
    private var dismissed = false

    @After
    fun signOut() = auth.signOut()

    /**
     * Builds a fresh view model on each call and composes the dialog with it. The second test
     * shows that the location is read when a type is tapped, not when the dialog is shown.
     */
    private fun showDialog() {
        val viewModel = IncidentReportingViewModel(IncidentRepository(firestore), auth)
        composeRule.setContent {
            IncidentReportDialog(LocationServices.getFusedLocationProviderClient(context), { dismissed = true }, viewModel)
        }
    }

    /**
     * Counts every stored incident, from all tests, so it is only meaningful as a before-and-after
     * comparison within one test.
     */
    private fun storedCount() = runBlocking { incidents.get().await().size() }

    @Test
    fun aSignedInUserReportsAnIncidentAtTheCurrentLocation() {
        // Creating the account also signs it in, which lets the report go through; its uid is then
        // used to find the stored document.
        val uid = runBlocking { auth.createUserWithEmailAndPassword("incidente@colector.test", "clave123").await() }.user!!.uid
        simulateDeviceLocation(LatLng(10.4806, -66.9036))
        showDialog()

        // Tapping a type brings up the confirm button. The label "Accidente" must be stored as the
        // type "ACCIDENT".
        composeRule.onNodeWithText("Accidente").performClick()
        composeRule.onNodeWithText("Confirmar").performClick()

        val stored = runBlocking { incidents.whereEqualTo("reporterUserId", uid).get().await() }.documents.single()
        assertEquals("ACCIDENT", stored.getString("incidentType"))
        assertEquals(GeoPoint(10.4806, -66.9036), stored.getGeoPoint("location"))
        // The success message shows while the dialog stays open. Advancing the compose clock by
        // ten seconds of virtual time is enough for the dialog to dismiss itself.
        composeRule.onNodeWithText("¡Reporte enviado con éxito!").assertExists()
        assertFalse(dismissed)
        composeRule.mainClock.advanceTimeBy(10_000)
        composeRule.waitForIdle()
        assertTrue(dismissed)
    }

    @Test
    fun withoutALocationNothingIsAskedAndSignedOutTheErrorShows() {
        // No user is signed in here, since the previous test's @After signed out, so this test
        // covers the unauthenticated case.
        val before = storedCount()
        showDialog()

        // No location has been simulated yet, so tapping a type shows the location error and no
        // confirm button.
        composeRule.onNodeWithText("Lluvia").performClick()
        composeRule.onNodeWithText("No se pudo obtener la ubicación actual.").assertExists()
        composeRule.onNodeWithText("Confirmar Reporte").assertDoesNotExist()
        composeRule.mainClock.advanceTimeBy(10_000)

        // Once a location exists the flow reaches the confirm step, and only the missing sign-in
        // stops it. The error shows, the stored count stays the same and the dialog does not
        // close.
        simulateDeviceLocation(LatLng(10.5, -66.9))
        composeRule.onNodeWithText("Lluvia").performClick()
        composeRule.onNodeWithText("Confirmar").performClick()
        composeRule.onNodeWithText("Usuario no autenticado.").assertExists()
        assertEquals(before, storedCount())
        assertFalse(dismissed)
    }

    @Test
    fun theMapListsTheActiveIncidentsAndLeavesOutAnExpiredOne() {
        runBlocking {
            // One active incident is submitted through the repository and one that expired a
            // minute ago is written directly; the view model must list only the first.
            IncidentRepository(firestore).submitIncident("mapa-u1", "TRAFFIC_JAM", GeoPoint(10.49, -66.85))
            incidents.add(
                mapOf("reporterUserId" to "mapa-u2", "incidentType" to "ROAD_CLOSED", "location" to GeoPoint(10.5, -66.8),
                    "reportedAt" to Date(), "expiresAt" to Date(System.currentTimeMillis() - 60_000))
            ).await()
        }
        // The view model is read only after the main looper is drained, which delivers the
        // Firestore snapshot into its state.
        val viewModel = MapIncidentsViewModel(IncidentRepository(firestore))
        shadowOf(Looper.getMainLooper()).idle()

        // Filtering on the "mapa-" prefix ignores incidents that other tests leave in the same
        // collection.
        val shown = viewModel.activeIncidents.value.filter { it.reporterUserId.startsWith("mapa-") }
        assertEquals(listOf("TRAFFIC_JAM"), shown.map { it.incidentType })
        assertFalse(viewModel.isLoadingIncidents.value)
    }
}
