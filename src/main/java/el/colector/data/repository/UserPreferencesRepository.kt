/*
 * Declares flows to observe, and suspend functions to change, two user preferences: recent
 * searches and driver status. Driver status also has a one-shot read and a sync call.
 */
package el.colector.data.repository

import el.colector.model.DriverStatus

import kotlinx.coroutines.flow.Flow

interface UserPreferencesRepository {
    val recentSearches: Flow<List<String>> // Búsquedas recientes
    suspend fun addRecentSearch(query: String)
    suspend fun clearRecentSearches()

    // Estado del conductor
    val driverStatus: Flow<DriverStatus>
    suspend fun getInitialDriverStatus(): DriverStatus
    suspend fun updateDriverStatus(newStatus: DriverStatus)
    suspend fun syncDriverStatusFromFirestore()
}
