package el.colector

import android.app.Application
import android.os.StrictMode
import android.util.Log
import com.google.android.libraries.places.api.Places
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class MyColectorApplication : Hilt_MyColectorApplication() {
    override fun onCreate() {
        // Firebase is initialized before FirebaseAppCheck.getInstance(), which needs a default
        // FirebaseApp.
        super.onCreate()

        // Inicializar Firebase
        FirebaseApp.initializeApp(this)

        // Activar App Check según el tipo de compilación
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        // Debug builds use the debug App Check provider. Release builds get their tokens through
        // Play Integrity.
        if (BuildConfig.DEBUG) {
            Log.d("AppCheck", "Activando App Check en modo DEBUG")
            firebaseAppCheck.installAppCheckProviderFactory(
                DebugAppCheckProviderFactory.getInstance()
            )
        } else {
            firebaseAppCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance()
            )
        }

        // Inicializar StrictMode para detección temprana de problemas
        // Ejecutar en onCreate después de super.onCreate() y otras inicializaciones críticas.
        if (BuildConfig.DEBUG) {
            // Debug builds only. penaltyLog only reports violations in Logcat and never stops the
            // app.
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()  // Detecta operaciones de red que se ejecutan en el hilo principal.
                    .penaltyLog()     // Muestra una advertencia en Logcat.
                    .build()
            )
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects() // Detecta cursores y otros objetos SQLite no cerrados.
                    .detectLeakedClosableObjects() // Detecta objetos Closeable no cerrados.
                    .penaltyLog()                 // Muestra una advertencia en Logcat.
                    .build()
            )
        }

        // Skips initialization when Places is already set up.
        if (!Places.isInitialized()) {
            try {
                // A failure is only logged, so startup continues without Places.
                Places.initializeWithNewPlacesApiEnabled(applicationContext, getString(R.string.maps_api_key))
            } catch (e: Exception) {
                Log.e("MyColectorApplication", "Error al inicializar Places SDK", e)
            }
        }

    }
}
