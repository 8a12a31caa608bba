package el.colector

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.data.repository.FirebaseUserRepository
import el.colector.data.repository.LocationRepositoryImpl
import el.colector.data.repository.PublicTransportRepositoryImpl
import el.colector.data.repository.UserPreferencesRepositoryImpl
import el.colector.data.repository.userPreferencesDataStore
import el.colector.di.ApiModule
import el.colector.di.RouteCommunicationBus
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// What the tests share: MainViewModel built as Hilt builds it, waiting on the main looper, and
// the device's position.

/** MainViewModel with the app's own repositories on the Firebase stand-ins, kept in [store]. */
fun newMainViewModel(store: ViewModelStore): MainViewModel {
    val app: Application = ApplicationProvider.getApplicationContext()
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()
    return ViewModelProvider(store, viewModelFactory {
        initializer {
            MainViewModel(
                app, auth, db, LocationRepositoryImpl(app),
                UserPreferencesRepositoryImpl(app.userPreferencesDataStore, auth, db),
                PublicTransportRepositoryImpl(db), FirebaseUserRepository(db, auth),
                RouteCommunicationBus(), ApiModule.provideGeoApiContext(app)
            )
        }
    })[MainViewModel::class.java]
}

/** Runs the main looper until [condition] holds; fails after ten seconds, naming [what]. */
fun idleUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Sin llegar a: $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** A GPS fix at [point], given to the platform LocationManager as a device would. */
fun simulateDeviceLocation(point: LatLng) {
    val locationManager = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = point.latitude
        longitude = point.longitude
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}
