/*
 * Supplies one app-wide GeoApiContext, built from the maps_api_key string resource and
 * BuildConfig.DIRECTIONS_BASE_URL. Requests made through it therefore go to that configured base
 * URL instead of the library's default host.
 */
package el.colector.di

import android.content.Context

import com.google.maps.GeoApiContext

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import el.colector.BuildConfig
import el.colector.R

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ApiModule {

    @Provides
    @Singleton
    fun provideGeoApiContext(@ApplicationContext context: Context): GeoApiContext {
        // Tomamos la clave desde los resources
        val apiKey = context.getString(R.string.maps_api_key)
        return GeoApiContext.Builder()
            .apiKey(apiKey)
            .baseUrlOverride(BuildConfig.DIRECTIONS_BASE_URL)
            .build()
    }
}
