/*
 * Exercises four repositories directly against the shared FirebaseFirestore and FirebaseAuth
 * instances and the app's DataStore: route search, user profile updates, the recent-search list
 * and the active-incident flow. Each test seeds its own data with ids or reporter ids that begin
 * with "repo-", and reads results filtered on that prefix, because IncidentReportingTest writes
 * into the same map_incidents collection. Suspending calls run inside runBlocking. The incident
 * test also drains the main looper before it reads what the flow collected.
 */
package el.colector.data

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import el.colector.data.repository.FirebaseUserRepository
import el.colector.data.repository.IncidentRepository
import el.colector.data.repository.PublicTransportRepositoryImpl
import el.colector.data.repository.UserPreferencesRepositoryImpl
import el.colector.data.repository.userPreferencesDataStore
import el.colector.model.IncidentReport
import el.colector.model.UserProfile
import el.colector.util.Result
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The data layer as the app calls it, on the Firestore, Auth and DataStore it runs on here. */
@RunWith(AndroidJUnit4::class)
class RepositoriesTest {

    private val firestore = FirebaseFirestore.getInstance()

    /**
     * Unwraps a Result that must be a Success. An Error makes the cast throw ClassCastException,
     * so the test fails on that exception instead of on an assertion message.
     */
    private fun <T> Result<T>.data(): T = (this as Result.Success).data

    @Test
    fun routesAreFoundByNameOrByCodeAndAnUnknownOneFindsNothing() = runBlocking {
        // Two routes are written with the fields the search works on: routeName, codigoRuta, a
        // lowercase name and a keyword list that includes the lowercase code.
        val routes = firestore.collection("publicTransportRoutes")
        routes.document("repo-r1").set(
            mapOf("routeName" to "Petare Norte", "codigoRuta" to "PN-12", "nameLowercase" to "petare norte",
                "keywords" to listOf("petare", "norte", "pn-12"))
        ).await()
        routes.document("repo-r2").set(
            mapOf("routeName" to "Propatria", "codigoRuta" to "PP-3", "nameLowercase" to "propatria",
                "keywords" to listOf("propatria", "pp-3"))
        ).await()
        val repo = PublicTransportRepositoryImpl(firestore)

        // The query has surrounding spaces and capital letters, yet it must match the keyword
        // "pn-12". So the search has to trim and lowercase its input before it compares.
        assertEquals(listOf("Petare Norte"), repo.getPublicRoutes("  PN-12 ").data().map { it.name })
        // The partial name "Propa" must find Propatria, so the search matches the start of a name
        // and not only whole keywords; the route's code comes back as PP-3.
        assertEquals(listOf("PP-3"), repo.getPublicRoutes("Propa").data().map { it.code })
        assertTrue(repo.getPublicRoutes("ruta inexistente").data().isEmpty())
        // Details are looked up by document id. The result is nullable and read with ?., so a
        // missing document gives null and fails the equality.
        assertEquals("petare norte", repo.getPublicTransportRouteDetails("repo-r1").data()?.nameLowercase)
    }

    @Test
    fun userDataUpdatesAreReadBackAndAMissingUserIsRefused() = runBlocking {
        val repo = FirebaseUserRepository(firestore, FirebaseAuth.getInstance())
        // The profile is created first because an update on a uid that has no document must give
        // Result.Error, as the last assertion checks.
        repo.createUserProfile(UserProfile(uid = "repo-u1", email = "ana@colector.test", name = "Ana")).data()

        // A null value goes in next to a real one. The read-back checks that city is set and that
        // a field left out of the map, such as name, survives the update.
        repo.updateUserData("repo-u1", mapOf("city" to "Caracas", "bio" to null)).data()
        val profile = repo.getUserProfile("repo-u1").data()!!
        assertEquals("Caracas", profile.city)
        assertEquals("Ana", profile.name)

        assertTrue(repo.updateUserData("repo-nadie", mapOf("city" to "X")) is Result.Error)
    }

    @Test
    fun recentSearchesStayNewestFirstWithoutRepeats() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val prefs = UserPreferencesRepositoryImpl(context.userPreferencesDataStore, FirebaseAuth.getInstance(), firestore)
        // Clearing first makes the expected list independent of any searches already kept in the
        // same DataStore.
        prefs.clearRecentSearches()
        // The second "Chacaíto" moves to the front instead of appearing twice, and the blank " "
        // is dropped, which gives [Chacaíto, Altamira].
        listOf("Chacaíto", "Altamira", "Chacaíto", " ").forEach { prefs.addRecentSearch(it) }
        assertEquals(listOf("Chacaíto", "Altamira"), prefs.recentSearches.first())

        (1..12).forEach { prefs.addRecentSearch("búsqueda $it") }
        // Twelve more additions on top of the two entries make fourteen distinct ones. The list
        // keeps ten, newest first, so "búsqueda 12" leads.
        val kept = prefs.recentSearches.first()
        assertEquals(10, kept.size)
        assertEquals("búsqueda 12", kept.first())
    }

    @Test
    fun submittedIncidentsAreActiveUntilTheyExpire() {
        val repo = IncidentRepository(firestore)
        val seen = mutableListOf<List<IncidentReport>>()
        // Collecting on Dispatchers.Unconfined starts the flow at once on this thread, so each
        // emission is appended to seen with no other dispatcher to drive it.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { repo.getActiveIncidentsFlow().collect { seen += it } }

        runBlocking {
            assertTrue(repo.submitIncident("repo-u1", "ROAD_WORK", GeoPoint(10.49, -66.88)).isSuccess)
            // A second incident is written straight to the collection with expiresAt one minute in
            // the past, so it must be left out of the active list.
            firestore.collection("map_incidents").add(
                mapOf("reporterUserId" to "repo-u2", "incidentType" to "HEAVY_RAIN", "location" to GeoPoint(10.5, -66.9),
                    "reportedAt" to Date(), "expiresAt" to Date(System.currentTimeMillis() - 60_000))
            ).await()
        }
        // Firestore delivers listener callbacks on the main looper, so the looper is drained
        // before the job is cancelled and seen is read.
        shadowOf(Looper.getMainLooper()).idle()
        job.cancel()

        // Only the last emission counts, filtered to this test's reporters. It must hold just the
        // ROAD_WORK report, whose id is filled in from its document.
        val active = seen.last().filter { it.reporterUserId.startsWith("repo-") }
        assertEquals(listOf("ROAD_WORK"), active.map { it.incidentType })
        assertTrue(active.single().id!!.isNotBlank())
    }
}
