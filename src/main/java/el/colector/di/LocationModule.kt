package el.colector.di

import android.content.Context
import android.location.Geocoder

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.util.Locale

import javax.inject.Singleton

/**
 * Módulo de Dagger Hilt que proporciona servicios relacionados con la ubicación para ser utilizados
 * en toda la aplicación. Actualmente, provee una instancia Singleton de [Geocoder].
 */
@Module
@InstallIn(SingletonComponent::class)
object LocationModule {

    /**
     * Proporciona una instancia Singleton de `Geocoder` usando el contexto de la aplicación y la
     * ubicación por defecto del dispositivo.
     *
     * @param context El contexto de la aplicación, inyectado por Hilt.
     * @return Una instancia de `Geocoder` lista para ser utilizada en la aplicación.
     */
    @Provides
    @Singleton
    fun provideGeocoder(
        @ApplicationContext context: Context
    ): Geocoder {
        // The locale is captured once, when this singleton is created. A later device language
        // change does not alter Geocoder results until the process restarts.
        return Geocoder(context, Locale.getDefault())
    }
}
