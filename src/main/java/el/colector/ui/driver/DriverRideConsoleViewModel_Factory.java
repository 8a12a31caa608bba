package el.colector.ui.driver;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import el.colector.util.DriverConsoleLink;

import javax.inject.Provider;

/**
 * Builds DriverRideConsoleViewModel objects from FirebaseAuth, FirebaseFirestore and a
 * DriverConsoleLink. The constructor and create only store the providers. Each get call resolves
 * them in the order auth, Firestore, console link, then passes the values to newInstance. Because
 * nothing is resolved until get runs, a provider that fails only does so when a view model is
 * requested.
 */
public final class DriverRideConsoleViewModel_Factory implements Factory<DriverRideConsoleViewModel> {
  private final Provider<FirebaseAuth> authProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<DriverConsoleLink> driverConsoleLinkProvider;

  public DriverRideConsoleViewModel_Factory(Provider<FirebaseAuth> authProvider,
      Provider<FirebaseFirestore> firestoreProvider,
      Provider<DriverConsoleLink> driverConsoleLinkProvider) {
    this.authProvider = authProvider;
    this.firestoreProvider = firestoreProvider;
    this.driverConsoleLinkProvider = driverConsoleLinkProvider;
  }

  @Override
  public DriverRideConsoleViewModel get() {
    // The arguments must stay in this order so they line up with the parameters of newInstance and
    // the view model's constructor.
    return newInstance(authProvider.get(), firestoreProvider.get(), driverConsoleLinkProvider.get());
  }

  public static DriverRideConsoleViewModel_Factory create(Provider<FirebaseAuth> authProvider,
      Provider<FirebaseFirestore> firestoreProvider,
      Provider<DriverConsoleLink> driverConsoleLinkProvider) {
    return new DriverRideConsoleViewModel_Factory(authProvider, firestoreProvider, driverConsoleLinkProvider);
  }

  /**
   * Builds the view model from values that are already resolved.
   */
  public static DriverRideConsoleViewModel newInstance(FirebaseAuth auth,
      FirebaseFirestore firestore, DriverConsoleLink driverConsoleLink) {
    return new DriverRideConsoleViewModel(auth, firestore, driverConsoleLink);
  }
}
