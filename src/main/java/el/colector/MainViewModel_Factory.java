/*
 * Supplies MainViewModel instances to the Dagger graph. The constructor keeps one Provider for
 * each MainViewModel constructor dependency. get() asks every provider for a value on each call
 * and passes the results to newInstance, which calls the constructor directly. The component
 * builds the factory through create(). Beyond the stored providers the factory keeps no state.
 */
package el.colector;

import android.app.Application;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.maps.GeoApiContext;

import dagger.internal.Factory;

import el.colector.data.repository.LocationRepository;
import el.colector.data.repository.PublicTransportRepository;
import el.colector.data.repository.UserPreferencesRepository;
import el.colector.data.repository.UserRepository;
import el.colector.di.RouteCommunicationBus;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  /**
   * Providers are only read inside get(), so whether a dependency is shared or freshly made
   * depends on how its provider is bound elsewhere in the graph, not on this class.
   */
  private final Provider<Application> appProvider;

  private final Provider<FirebaseAuth> firebaseAuthProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<LocationRepository> locationRepositoryProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<PublicTransportRepository> publicTransportRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<RouteCommunicationBus> busProvider;

  private final Provider<GeoApiContext> geoApiContextProvider;

  public MainViewModel_Factory(Provider<Application> appProvider,
      Provider<FirebaseAuth> firebaseAuthProvider, Provider<FirebaseFirestore> firestoreProvider,
      Provider<LocationRepository> locationRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<PublicTransportRepository> publicTransportRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider, Provider<RouteCommunicationBus> busProvider,
      Provider<GeoApiContext> geoApiContextProvider) {
    this.appProvider = appProvider;
    this.firebaseAuthProvider = firebaseAuthProvider;
    this.firestoreProvider = firestoreProvider;
    this.locationRepositoryProvider = locationRepositoryProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.publicTransportRepositoryProvider = publicTransportRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.busProvider = busProvider;
    this.geoApiContextProvider = geoApiContextProvider;
  }

  @Override
  public MainViewModel get() {
    // Every call resolves all nine providers again. Two ViewModels therefore share a repository or
    // Firebase client only if that binding is scoped. The argument order matches newInstance's
    // parameter order.
    return newInstance(appProvider.get(), firebaseAuthProvider.get(), firestoreProvider.get(), locationRepositoryProvider.get(), userPreferencesRepositoryProvider.get(), publicTransportRepositoryProvider.get(), userRepositoryProvider.get(), busProvider.get(), geoApiContextProvider.get());
  }

  public static MainViewModel_Factory create(Provider<Application> appProvider,
      Provider<FirebaseAuth> firebaseAuthProvider, Provider<FirebaseFirestore> firestoreProvider,
      Provider<LocationRepository> locationRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<PublicTransportRepository> publicTransportRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider, Provider<RouteCommunicationBus> busProvider,
      Provider<GeoApiContext> geoApiContextProvider) {
    // Wraps the given providers without resolving or caching anything, so no dependency is created
    // until get() runs.
    return new MainViewModel_Factory(appProvider, firebaseAuthProvider, firestoreProvider, locationRepositoryProvider, userPreferencesRepositoryProvider, publicTransportRepositoryProvider, userRepositoryProvider, busProvider, geoApiContextProvider);
  }

  public static MainViewModel newInstance(Application app, FirebaseAuth firebaseAuth,
      FirebaseFirestore firestore, LocationRepository locationRepository,
      UserPreferencesRepository userPreferencesRepository,
      PublicTransportRepository publicTransportRepository, UserRepository userRepository,
      RouteCommunicationBus bus, GeoApiContext geoApiContext) {
    // Builds a MainViewModel from values that are already resolved. A caller holding the
    // dependencies can use it without any Provider.
    return new MainViewModel(app, firebaseAuth, firestore, locationRepository, userPreferencesRepository, publicTransportRepository, userRepository, bus, geoApiContext);
  }
}
