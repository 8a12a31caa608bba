package el.colector.di

import android.content.Context

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import el.colector.data.repository.FirebaseUserRepository
import el.colector.data.repository.LocationRepository
import el.colector.data.repository.LocationRepositoryImpl
import el.colector.data.repository.PublicTransportRepository
import el.colector.data.repository.PublicTransportRepositoryImpl
import el.colector.data.repository.UserRepository

import javax.inject.Singleton

/**
 * Módulo de Dagger Hilt para proveer las implementaciones de los repositorios.
 */
@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {

    // --- Proveedor para el Repositorio de Transporte Público ---
    @Provides
    @Singleton
    fun providePublicTransportRepository(
        firestore: FirebaseFirestore,
    ): PublicTransportRepository {
        // Every repository here is Singleton, and each Firestore-backed one receives the same
        // Firestore from FirebaseModule. The user binding uses FirebaseUserRepository from
        // el.colector.data.repository. UserRepositoryForPreview is never bound by this module.
        return PublicTransportRepositoryImpl(firestore)
    }

    // --- Proveedor para el Repositorio de Usuarios ---
    @Provides
    @Singleton
    fun provideUserRepository(
        firestore: FirebaseFirestore,
        auth: FirebaseAuth
    ): UserRepository {
        // Proveer la implementación de Firebase
        return FirebaseUserRepository(firestore, auth)
    }

    /**
     * Proporciona la implementación concreta [LocationRepositoryImpl] para la interfaz
     * [LocationRepository]. Se encarga de inyectar las dependencias necesarias, como el contexto de
     * la aplicación.
     */
    @Provides
    @Singleton
    fun provideLocationRepository(
        @ApplicationContext context: Context // Inyección del contexto de la aplicación
    ): LocationRepository {
        // Crea y devuelve la implementación real
        return LocationRepositoryImpl(context)
    }
}
