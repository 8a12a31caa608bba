/*
 * Stores two per-user settings in a Preferences DataStore: a most-recent-first list of search
 * queries, kept as one JSON array string, and the driver's operational status, kept as an enum
 * name. Both read flows map DataStore snapshots and turn an IOException into empty preferences, so
 * readers get defaults instead of an error. Every write goes through dataStore.edit, with failures
 * logged and swallowed. Driver status can also be pulled from the signed-in user's "users"
 * Firestore document. getInitialDriverStatus prefers the local value and queries Firestore only
 * when none is stored; syncDriverStatusFromFirestore always overwrites it.
 */
package el.colector.data.repository

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.model.DriverStatus
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import org.json.JSONArray

@Singleton
class UserPreferencesRepositoryImpl @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val firebaseAuth: FirebaseAuth,
    private val firestore: FirebaseFirestore
) : UserPreferencesRepository {

    /**
     * Renaming these key strings makes any previously stored values unreachable, so the reads fall
     * back to their defaults.
     */
    private object PreferencesKeys {
        val RECENT_SEARCHES_JSON_LIST = stringPreferencesKey("recent_searches_json_list_v2")
        val DRIVER_OPERATIONAL_STATUS = stringPreferencesKey("driver_operational_status_v1")
    }

    /**
     * Applied only when writing in addRecentSearch; recentSearches returns whatever array is
     * stored, whatever its length.
     */
    private val MAX_RECENT_SEARCHES = 10
    private val TAG_USER_PREFS_REPO_IMPL = "UserPrefsRepoImpl"

    override val recentSearches: Flow<List<String>> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                Log.e(TAG_USER_PREFS_REPO_IMPL, "IOException reading recent searches: ${exception.message}")
                // After catch the upstream is finished, so on an IOException the flow emits a
                // single empty list and then completes rather than failing.
                emit(emptyPreferences())
            } else {
                Log.e(TAG_USER_PREFS_REPO_IMPL, "Error reading recent searches: ${exception.message}", exception)
                // Anything other than an IOException still reaches the collector.
                throw exception
            }
        }
        .map { preferences ->
            val jsonString = preferences[PreferencesKeys.RECENT_SEARCHES_JSON_LIST]
            // A missing key and an unparseable string both give an empty list, so a corrupt value
            // looks the same as no history.
            jsonString?.let {
                try {
                    val jsonArray = JSONArray(it)
                    // For example, a stored value of ["pizza","taxi"] becomes the list [pizza,
                    // taxi], keeping the stored order, newest first.
                    List(jsonArray.length()) { index -> jsonArray.getString(index) }
                } catch (e: Exception) {
                    Log.e(TAG_USER_PREFS_REPO_IMPL, "Error parsing recent searches from DataStore: ${e.message}", e)
                    emptyList()
                }
            } ?: emptyList()
        }

    override val driverStatus: Flow<DriverStatus> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                Log.e(TAG_USER_PREFS_REPO_IMPL, "IOException reading driver status from DataStore, emitting OFFLINE. Error: ${exception.message}")
                // The empty preferences lack the status key, so the map below yields OFFLINE for
                // this single emission.
                emit(emptyPreferences()) // Emit empty so .map can default to OFFLINE
            } else {
                Log.e(TAG_USER_PREFS_REPO_IMPL, "Error reading driver status flow from DataStore: ${exception.message}", exception)
                throw exception // Rethrow other exceptions
            }
        }
        .map { preferences ->
            val statusString = preferences[PreferencesKeys.DRIVER_OPERATIONAL_STATUS] ?: DriverStatus.OFFLINE.name // Default to OFFLINE if not set
            DriverStatus.fromString(statusString)
        }

    override suspend fun addRecentSearch(query: String) {
        // Only blank queries are rejected; the query is not trimmed, and duplicates are matched
        // exactly as given.
        if (query.isBlank()) return // Don't add blank queries
        try {
            // The read, modify and write all run inside one edit transaction, so concurrent calls
            // cannot drop each other's entries.
            dataStore.edit { preferences ->
                val currentJsonString = preferences[PreferencesKeys.RECENT_SEARCHES_JSON_LIST]
                val currentSearches: MutableList<String> = currentJsonString?.let {
                    try {
                        val jsonArray = JSONArray(it)
                        val parsedSearches = ArrayList<String>(jsonArray.length())
                        for (i in 0 until jsonArray.length()) {
                            parsedSearches.add(jsonArray.getString(i))
                        }
                        parsedSearches
                    } catch (e: Exception) {
                        Log.e(TAG_USER_PREFS_REPO_IMPL, "Error parsing current recent searches for add: ${e.message}", e)
                        mutableListOf()
                    }
                } ?: mutableListOf()

                // Move-to-front: with [a..j] stored (10 items), adding "c" gives [c, a, b, d..j],
                // still 10 items, while adding a new "k" gives 11 items, and the take below drops
                // "j".
                currentSearches.remove(query) // Remove if already exists to move to top
                currentSearches.add(0, query) // Add to the beginning

                val updatedSearches = currentSearches.take(MAX_RECENT_SEARCHES)
                try {
                    // If serialising fails the key is left as it was, so the edit commits the
                    // previous list unchanged.
                    preferences[PreferencesKeys.RECENT_SEARCHES_JSON_LIST] = JSONArray(updatedSearches).toString()
                } catch (e: Exception) {
                    Log.e(TAG_USER_PREFS_REPO_IMPL, "Error stringifying recent searches for DataStore: ${e.message}", e)
                }
            }
        } catch (e: Exception) { // Catch potential exceptions from dataStore.edit itself
            Log.e(TAG_USER_PREFS_REPO_IMPL, "Error editing DataStore for addRecentSearch: ${e.message}", e)
        }
    }

    override suspend fun clearRecentSearches() {
        try {
            dataStore.edit { preferences ->
                preferences.remove(PreferencesKeys.RECENT_SEARCHES_JSON_LIST)
            }
        } catch (e: Exception) {
            Log.e(TAG_USER_PREFS_REPO_IMPL, "Error editing DataStore for clearRecentSearches: ${e.message}", e)
        }
    }

    override suspend fun updateDriverStatus(newStatus: DriverStatus) {
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.DRIVER_OPERATIONAL_STATUS] = newStatus.name
            }
            Log.i(TAG_USER_PREFS_REPO_IMPL, "Driver status updated locally in DataStore to ${newStatus.name}")
        } catch (e: Exception) {
            Log.e(TAG_USER_PREFS_REPO_IMPL, "Error updating driver status locally in DataStore to ${newStatus.name}. Error: ${e.message}", e)
        }
    }

    /**
     * Outcomes: no signed-in user stores OFFLINE, a missing document or field stores OFFLINE, a
     * successful read stores the remote value, and any read or write error stores UNKNOWN.
     */
    override suspend fun syncDriverStatusFromFirestore() {
        val userId = firebaseAuth.currentUser?.uid
        if (userId == null) {
            Log.w(TAG_USER_PREFS_REPO_IMPL, "No user ID, cannot sync driver status from Firestore. Setting DataStore to OFFLINE.")
            try {
                dataStore.edit { preferences ->
                    preferences[PreferencesKeys.DRIVER_OPERATIONAL_STATUS] = DriverStatus.OFFLINE.name
                }
            } catch (e: Exception) {
                Log.e(TAG_USER_PREFS_REPO_IMPL, "Error setting OFFLINE in DataStore during sync failure (no user).", e)
            }
            return
        }
        try {
            // await suspends until the Firestore task completes and throws if the task fails,
            // which sends control to the catch below.
            val document = firestore.collection("users").document(userId).get().await()
            var firestoreStatus: DriverStatus = DriverStatus.OFFLINE // Default if the document or field is missing

            if (document.exists()) {
                val statusStringFromFirestore = document.getString("statusDetail")
                if (statusStringFromFirestore != null) {
                    firestoreStatus = DriverStatus.fromString(statusStringFromFirestore)
                } else {
                    Log.w(TAG_USER_PREFS_REPO_IMPL, "'statusDetail' field missing in Firestore for user $userId. Defaulting to OFFLINE.")
                }
            } else {
                Log.w(TAG_USER_PREFS_REPO_IMPL, "User document $userId does not exist in Firestore. Defaulting to OFFLINE for DataStore sync.")
            }

            // Reached only after a successful read, so the stored value is always overwritten,
            // even when the remote value just defaulted to OFFLINE.
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.DRIVER_OPERATIONAL_STATUS] = firestoreStatus.name
            }
            Log.i(TAG_USER_PREFS_REPO_IMPL, "Synced driver status from Firestore ('${firestoreStatus.name}') to DataStore for user $userId")

        } catch (e: Exception) { // Catches Firestore read errors or DataStore write errors
            // UNKNOWN is stored here, instead of OFFLINE, so an unreachable or failing sync can be
            // told apart from a user who really has no status.
            Log.e(TAG_USER_PREFS_REPO_IMPL, "Error syncing driver status from Firestore for user $userId. Setting DataStore to UNKNOWN. Error: ${e.message}", e)
            try {
                dataStore.edit { preferences ->
                    preferences[PreferencesKeys.DRIVER_OPERATIONAL_STATUS] = DriverStatus.UNKNOWN.name
                }
            } catch (dsEx: Exception) {
                Log.e(TAG_USER_PREFS_REPO_IMPL, "Error setting UNKNOWN in DataStore after Firestore sync error.", dsEx)
            }
        }
    }

    override suspend fun getInitialDriverStatus(): DriverStatus {
        // This read sits outside any try block, so DataStore read errors propagate to the caller
        // instead of falling back to OFFLINE.
        val preferences = dataStore.data.firstOrNull() // Use firstOrNull to be safe if flow is empty
        val statusString = preferences?.get(PreferencesKeys.DRIVER_OPERATIONAL_STATUS)
        // A locally stored value wins, and Firestore is not consulted at all, so later remote
        // changes are picked up only through syncDriverStatusFromFirestore.
        if (statusString != null) {
            Log.d(TAG_USER_PREFS_REPO_IMPL, "getInitialDriverStatus: Found '$statusString' in DataStore.")
            return DriverStatus.fromString(statusString)
        }

        Log.d(TAG_USER_PREFS_REPO_IMPL, "getInitialDriverStatus: No status in DataStore. Attempting to fetch from Firestore for initial status.")
        val userId = firebaseAuth.currentUser?.uid
        if (userId == null) {
            Log.w(TAG_USER_PREFS_REPO_IMPL, "getInitialDriverStatus: No user ID. Defaulting to OFFLINE and saving to DataStore.")
            try {
                dataStore.edit { preferences -> // Save OFFLINE to DataStore
                    preferences[PreferencesKeys.DRIVER_OPERATIONAL_STATUS] = DriverStatus.OFFLINE.name
                }
            } catch (e: Exception) {
                Log.e(TAG_USER_PREFS_REPO_IMPL, "Error saving OFFLINE to DataStore (no user for getInitial).", e)
            }
            // OFFLINE is returned even if the save above failed.
            return DriverStatus.OFFLINE
        }

        try {
            // Reads the same document and "statusDetail" field as syncDriverStatusFromFirestore,
            // with the same OFFLINE defaults.
            val document = firestore.collection("users").document(userId).get().await()
            val firestoreStatus = if (document.exists()) {
                val statusStringFromFirestore = document.getString("statusDetail")
                if (statusStringFromFirestore != null) {
                    DriverStatus.fromString(statusStringFromFirestore)
                } else {
                    Log.w(TAG_USER_PREFS_REPO_IMPL, "getInitialDriverStatus: 'statusDetail' field missing in Firestore for $userId. Defaulting to OFFLINE.")
                    DriverStatus.OFFLINE
                }
            } else {
                Log.w(TAG_USER_PREFS_REPO_IMPL, "getInitialDriverStatus: User document $userId not found in Firestore. Defaulting to OFFLINE.")
                DriverStatus.OFFLINE
            }

            Log.i(TAG_USER_PREFS_REPO_IMPL, "getInitialDriverStatus: Fetched '${firestoreStatus.name}' from Firestore for $userId. Saving to DataStore.")

            // If this write throws after a successful fetch, the catch below returns OFFLINE and
            // tries to store it, so the fetched status is lost.
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.DRIVER_OPERATIONAL_STATUS] = firestoreStatus.name
            }
            return firestoreStatus

        } catch (firestoreEx: Exception) { // Catches Firestore read errors or DataStore write errors
            // Unlike the sync path, which stores UNKNOWN on error, this path stores and returns
            // OFFLINE.
            Log.e(TAG_USER_PREFS_REPO_IMPL, "getInitialDriverStatus: Error fetching from Firestore for $userId. Defaulting to OFFLINE and saving to DataStore. Error: ${firestoreEx.message}", firestoreEx)
            try {
                dataStore.edit { preferences -> // Try to save OFFLINE to DataStore as a fallback
                    preferences[PreferencesKeys.DRIVER_OPERATIONAL_STATUS] = DriverStatus.OFFLINE.name
                }
            } catch (dsEx: Exception) {
                Log.e(TAG_USER_PREFS_REPO_IMPL, "Error saving OFFLINE to DataStore after Firestore error (getInitial).", dsEx)
            }
            return DriverStatus.OFFLINE // Return OFFLINE as fallback
        }
    }
}
