/*
 * Exercises TripRatingScreen and TripRatingViewModel against the private_ride_requests and
 * trip_ratings collections. In the first test, the passenger and then the driver rate one
 * completed trip inside a composition keyed on the rater. Each key change builds a fresh screen
 * and view model for whoever is signed in at that moment. That test then reads the trip back as
 * both PrivateRideRequest and Trip and checks the stored ratings. The other two tests call
 * submitRating directly, once with a rater who is not the signed-in user and once for a trip with
 * no document, and check that each is refused without writing anything.
 */
package el.colector.ui.driver

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.model.PrivateRideRequest
import el.colector.model.Trip
import el.colector.ui.trip.TripRatingScreen
import el.colector.ui.trip.TripRatingViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Rating a completed trip from the rating screen, by the passenger and by the driver. */
@RunWith(AndroidJUnit4::class)
class TripRatingTest {

    @get:Rule
    val compose = createComposeRule()

    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    @After
    fun signOut() = auth.signOut()

    /**
     * Creating the account also signs it in, so the most recent call decides who is signed in;
     * each email must be unique.
     */
    private fun account(email: String): String = runBlocking {
        val uid = auth.createUserWithEmailAndPassword(email, "secreto1").await().user!!.uid
        firestore.collection("users").document(uid).set(mapOf("email" to email)).await()
        uid
    }

    private fun signIn(email: String) = runBlocking { auth.signInWithEmailAndPassword(email, "secreto1").await() }

    /** A completed trip of [passengerId] driven by [driverId]. */
    private fun completedTrip(id: String, passengerId: String, driverId: String) = runBlocking {
        // The trip holds just both parties and a completed status.
        firestore.collection("private_ride_requests").document(id)
            .set(mapOf("passengerId" to passengerId, "driverId" to driverId, "status" to "completed")).await()
    }

    private fun trip(id: String) = runBlocking { firestore.collection("private_ride_requests").document(id).get().await() }

    @Test
    fun eachSideRatesTheOtherOnceAndTheFlagsReadBack() {
        val passenger = account("rating-p1@colector.test")
        val driver = account("rating-d1@colector.test")
        completedTrip("rating-t1", passenger, driver)
        signIn("rating-p1@colector.test")
        // Changing rater re-keys the content, rebuilding the screen and its remembered view model;
        // the string only needs to differ from the previous value.
        var rater by mutableStateOf("passenger")
        // Counts calls of the finish callback; each accepted rating adds exactly one.
        var finished = 0
        compose.setContent {
            key(rater) {
                TripRatingScreen("rating-t1", { finished++ }, auth, firestore, remember { TripRatingViewModel(firestore, auth) })
            }
        }

        // With the passenger signed in, the screen offers to rate the driver.
        compose.onNodeWithText("Califica a tu conductor").assertExists()
        compose.onNodeWithContentDescription("5 estrellas").performClick()
        compose.onNodeWithText("Comentario (opcional)").performTextInput("Muy amable")
        compose.onNodeWithText("Enviar calificación").performClick()
        compose.waitForIdle()
        assertEquals(1, finished)

        // Signing in as the driver before re-keying makes the new screen treat the driver as rater
        // and offer to rate the passenger.
        signIn("rating-d1@colector.test")
        rater = "driver"
        compose.waitForIdle()
        compose.onNodeWithText("Califica a tu pasajero").assertExists()
        compose.onNodeWithContentDescription("4 estrellas").performClick()
        compose.onNodeWithText("Enviar calificación").performClick()
        compose.waitForIdle()
        assertEquals(2, finished)

        // A third key gives the same driver a fresh screen, which now finds the trip already rated
        // by him.
        rater = "driver again"
        compose.waitForIdle()
        compose.onNodeWithText("Ya calificaste este viaje.").assertExists()

        // Reading the trip as both models checks that each one maps the stored rated flags.
        val request = trip("rating-t1").toObject(PrivateRideRequest::class.java)!!
        assertEquals(true, request.ratedByPassenger)
        assertEquals(true, request.ratedByDriver)
        val asTrip = trip("rating-t1").toObject(Trip::class.java)!!
        assertTrue(asTrip.isRatedByPassenger && asTrip.isRatedByDriver)
        val ratings = runBlocking { firestore.collection("trip_ratings").whereEqualTo("tripId", "rating-t1").get().await() }
        // The passenger's 5 is stored against the driver as DRIVER and the driver's 4 against the
        // passenger as PASSENGER; getLong reads each rating back as a Long.
        assertEquals(
            setOf(Triple(driver, "DRIVER", 5L), Triple(passenger, "PASSENGER", 4L)),
            ratings.documents.map { Triple(it.getString("ratedUserId"), it.getString("ratedUserType"), it.getLong("rating")) }.toSet()
        )
    }

    @Test
    fun aRatingByAnyoneButTheSignedInUserIsRefused() {
        val passenger = account("rating-p2@colector.test")
        val driver = account("rating-d2@colector.test")
        completedTrip("rating-t2", passenger, driver)
        // The last account() call left the driver signed in, while the rating below is submitted
        // as the passenger.
        val vm = TripRatingViewModel(firestore, auth)

        vm.submitRating("rating-t2", 1, null, passenger, "DRIVER", driver) { error("no debe calificar") }
        // Runs the view model's queued work so its error state is set before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Error de autenticación.", vm.uiState.value.errorMessage)
        // null means the flag was never written at all, not even as false.
        assertEquals(null, trip("rating-t2").getBoolean("ratedByPassenger"))
    }

    @Test
    fun aRatingWhoseTripCannotBeMarkedIsNotStoredSoARetryAddsNoSecondOne() {
        val passenger = account("rating-p3@colector.test")
        val driver = account("rating-d3@colector.test")
        signIn("rating-p3@colector.test")
        val vm = TripRatingViewModel(firestore, auth)

        // No trip document "rating-t3": marking it fails, twice.
        repeat(2) {
            // Submitting twice checks that a failed attempt leaves no rating behind that a retry
            // could duplicate.
            vm.submitRating("rating-t3", 3, null, passenger, "DRIVER", driver) { error("no debe terminar") }
            shadowOf(Looper.getMainLooper()).idle()
        }

        // The passenger is signed in and is the rater, so the failure reported is the generic
        // submit error rather than the authentication one.
        assertEquals("Error al enviar la calificación.", vm.uiState.value.errorMessage)
        val ratings = runBlocking { firestore.collection("trip_ratings").whereEqualTo("tripId", "rating-t3").get().await() }
        // Neither attempt stored a rating document for that trip.
        assertTrue(ratings.isEmpty)
    }
}
