/*
 * Registers app-wide singletons: the preferences DataStore, the UserPreferencesRepository built on
 * it, and a shared OkHttpClient. Hilt builds the DataStore from provideUserPreferencesDataStore
 * before the repository, and takes FirebaseAuth and FirebaseFirestore from FirebaseModule's
 * bindings.
 */
package el.colector.di

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import el.colector.data.repository.UserPreferencesRepository
import el.colector.data.repository.UserPreferencesRepositoryImpl
import el.colector.data.repository.userPreferencesDataStore

import javax.inject.Singleton

import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideUserPreferencesDataStore(@ApplicationContext applicationContext: Context): DataStore<Preferences> {
        // Llama a la función de extensión global que definimos
        return applicationContext.userPreferencesDataStore
    }

    @Provides
    @Singleton
    fun provideUserPreferencesRepository(
        dataStore: DataStore<Preferences>,
        firebaseAuth: FirebaseAuth,
        firestore: FirebaseFirestore
    ): UserPreferencesRepository {
        // Hilt resolverá DataStore, FirebaseAuth y FirebaseFirestore aquí.
        return UserPreferencesRepositoryImpl(dataStore, firebaseAuth, firestore)
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient {
        // The same client is injected into the Coil ImageLoader, so this retry setting also
        // applies to image downloads.
        return OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()
    }
}
