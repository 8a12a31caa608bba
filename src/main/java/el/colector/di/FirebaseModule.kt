package el.colector.di

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storage

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Módulo de Dagger Hilt que proporciona las instancias principales de los servicios de Firebase
 * (Authentication, Firestore y Storage) para ser inyectadas en otras partes de la aplicación.
 * La anotación `@InstallIn(SingletonComponent::class)` asegura que las instancias proporcionadas
 * tengan el ciclo de vida de la aplicación completa.
 */
@Module
@InstallIn(SingletonComponent::class)
object FirebaseModule {

    /**
     * Proporciona la instancia de `FirebaseAuth` utilizando el patrón Singleton.
     * @return Instancia única de `FirebaseAuth`.
     */
    @Provides
    @Singleton
    fun provideFirebaseAuth(): FirebaseAuth = Firebase.auth

    /**
     * Proporciona la instancia de `FirebaseFirestore` utilizando el patrón Singleton.
     * @return Instancia única de `FirebaseFirestore`.
     */
    @Provides
    @Singleton
    fun provideFirebaseFirestore(): FirebaseFirestore = Firebase.firestore

    /**
     * Proporciona la instancia de `FirebaseStorage` utilizando el patrón Singleton.
     * @return Instancia única de `FirebaseStorage`.
     */
    @Provides
    @Singleton
    fun provideFirebaseStorage(): FirebaseStorage = Firebase.storage
}
