/*
 * Creates one Preferences DataStore under the given file name, reachable from any Context through
 * a delegated extension property.
 */
package el.colector.data.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "user_preferences_colector"
)
