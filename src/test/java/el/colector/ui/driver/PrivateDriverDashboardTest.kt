/*
 * Drives the private driver's dashboard through Compose and Robolectric. It checks that the online
 * switch first goes through the fine-location permission flow, and that switching off later
 * removes the driver's published live location. The test seeds an offline driver profile and
 * denies the permission. It then answers the screen's permission requests through
 * answerPermissionRequest, which replays the activity's lifecycle and callback as the system
 * dialog would. Once the driver is online, it starts LiveLocationReporterService for the same uid
 * and feeds a device location until a driver_live_locations document appears. Finally it flips the
 * switch back and waits for that document to disappear, checking the profile fields and the
 * service's link status along the way.
 */
package el.colector.ui.driver

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import el.colector.features.driver_tools_feature.service.LiveLocationReporterService
import el.colector.idleUntil
import el.colector.simulateDeviceLocation
import el.colector.ui.auth.AuthViewModel
import el.colector.ui.main.UiDriverStatus
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The driver's dashboard: going online waits for the location permission; going offline takes him off the map. */
@RunWith(AndroidJUnit4::class)
class PrivateDriverDashboardTest {

    /**
     * A real ComponentActivity is needed so the screen can request permissions and the test can
     * read those requests back through the activity's shadow.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    @After
    fun signOut() = auth.signOut()

    /**
     * Polls for up to ten seconds for a node whose text matches exactly, since database reads and
     * writes finish asynchronously; on timeout the wait throws and the test fails.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Blocks on a fresh read so the assertions see what the screen and the service wrote.
     */
    private fun doc(collection: String, id: String): DocumentSnapshot = runBlocking { db.collection(collection).document(id).get().await() }

    /** The system's answer to the permission request the screen made, given while its dialog covers the app. */
    private fun answerPermissionRequest(granted: Boolean) {
        // Takes the most recent permission request the activity made; the assertion pins it to
        // exactly the fine-location permission.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Dropping to STARTED and back to RESUMED around the answer mirrors the activity being
        // covered by the system dialog and then uncovered.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        // The grant is recorded on the application before the callback, so a later permission
        // check by the screen sees it; a denial just keeps the earlier denyPermissions.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    @Test
    fun goingOnlineWaitsForThePermissionAndGoingOfflineTakesThePositionOffTheMap() {
        // The random address keeps each run's account distinct from any left by earlier runs.
        auth.createUserWithEmailAndPassword("panel-${UUID.randomUUID()}@colector.test", "secreta1")
        val uid = auth.currentUser!!.uid
        db.collection("users").document(uid).set(
            mapOf("role" to "PRIVATE_DRIVER", "privateVehicleType" to "MOTORCYCLE", "isOnline" to false, "statusDetail" to "OFFLINE")
        )
        // Denying the permission up front forces the first toggle to ask for it instead of going
        // online.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val authViewModel = AuthViewModel(app, auth, db, FirebaseStorage.getInstance())
        compose.setContent { PrivateDriverDashboardScreen(authViewModel, onNavigateBack = {}) }
        // The offline label appears once the screen has read the seeded profile.
        waitForText("Estado: Desconectado")

        // Without the permission the switch only asks for it; a refusal leaves him offline.
        compose.onNode(isToggleable()).performClick()
        // Marking the rationale as due makes the second toggle show the explanation with its
        // Continuar button before asking again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        answerPermissionRequest(granted = false)
        waitForText("El permiso de ubicación precisa es necesario para estar en línea.")
        compose.onNodeWithText("Estado: Desconectado").assertExists()
        // The refusal wrote nothing: the profile still records the driver as offline.
        assertEquals(false, doc("users", uid).getBoolean("isOnline"))

        // Asked again, after the reason is shown, and granted: the driver goes online.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Continuar").performClick()
        answerPermissionRequest(granted = true)
        // With the grant, the screen completes the switch, and the profile then records both
        // isOnline true and statusDetail ONLINE.
        waitForText("Estado: Online")
        assertEquals(true, doc("users", uid).getBoolean("isOnline"))
        assertEquals("ONLINE", doc("users", uid).getString("statusDetail"))

        // His reporting service publishes his position; going offline on the dashboard takes it off.
        val service = Robolectric.buildService(
            LiveLocationReporterService::class.java,
            Intent(app, LiveLocationReporterService::class.java).putExtra(LiveLocationReporterService.EXTRA_DRIVER_ID, uid)
        ).create().startCommand(0, 1).get()
        // The test gives the service only the driver's uid and never its status; this wait checks
        // that the service reaches ONLINE by itself.
        idleUntil("servicio en línea") { service.driverConsoleLink.driverStatusFlow.value == UiDriverStatus.ONLINE }
        // The device location is fed only after the service is online. The document it publishes
        // carries the vehicle type taken from the profile.
        simulateDeviceLocation(LatLng(10.4806, -66.9036))
        idleUntil("posición publicada") { doc("driver_live_locations", uid).exists() }
        assertEquals("MOTORCYCLE", doc("driver_live_locations", uid).getString("vehicleType"))

        // Toggling off on the dashboard alone must remove the live-location document and also
        // switch the service's link to OFFLINE.
        compose.onNode(isToggleable()).performClick()
        waitForText("Estado: Desconectado")
        idleUntil("posición retirada") { !doc("driver_live_locations", uid).exists() }
        assertEquals(UiDriverStatus.OFFLINE, service.driverConsoleLink.driverStatusFlow.value)
    }
}
