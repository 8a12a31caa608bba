package el.colector.di

import android.content.Context

import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.util.DebugLogger

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import kotlin.io.resolve

import okhttp3.OkHttpClient

/**
 * Módulo de Dagger Hilt que proporciona una instancia configurada de `ImageLoader` de Coil.
 * Esta instancia se provee como Singleton para ser utilizada en toda la aplicación para
 * la carga y el caché de imágenes.
 */
@Module
@InstallIn(SingletonComponent::class)
object ImageLoaderModule {

    @Provides
    @Singleton
    fun provideImageLoader(
        @ApplicationContext context: Context,
        okHttpClient: OkHttpClient // OkHttp de tu red principal
    ): ImageLoader {
        // Image requests reuse the shared OkHttpClient. respectCacheHeaders(false) stores images
        // regardless of server Cache-Control, so new content at an unchanged URL may keep showing
        // the cached copy until it is evicted.
        return ImageLoader.Builder(context)
            .okHttpClient(okHttpClient)
            .memoryCache {
                // The limit is 25% of the app's available memory. For example, a 256 MB limit
                // allows about 64 MB of decoded images.
                MemoryCache.Builder(context)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                // The cache is capped at 5% of disk space, clamped by Coil's minimum and maximum
                // sizes. It lives under cacheDir, so the system may clear it.
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.05)
                    .build()
            }
            // ignorar cache-control del backend
            .respectCacheHeaders(false)
            // habilitar todas las capas
            .networkCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .logger(DebugLogger())
            .build()
    }

}
