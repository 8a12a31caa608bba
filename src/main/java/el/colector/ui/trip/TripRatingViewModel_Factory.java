/*
 * Builds TripRatingViewModel instances for Dagger from a FirebaseFirestore provider and a
 * FirebaseAuth provider. get() takes one value from each provider and hands both to newInstance,
 * which calls the constructor.
 */
package el.colector.ui.trip;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TripRatingViewModel_Factory implements Factory<TripRatingViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseAuth> authProvider;

  public TripRatingViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider) {
    this.firestoreProvider = firestoreProvider;
    this.authProvider = authProvider;
  }

  @Override
  public TripRatingViewModel get() {
    // The arguments are fetched in constructor order, Firestore first and auth second. Both
    // providers are queried again on every get(), so instances are shared only if the providers
    // share them.
    return newInstance(firestoreProvider.get(), authProvider.get());
  }

  public static TripRatingViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider) {
    return new TripRatingViewModel_Factory(firestoreProvider, authProvider);
  }

  public static TripRatingViewModel newInstance(FirebaseFirestore firestore, FirebaseAuth auth) {
    return new TripRatingViewModel(firestore, auth);
  }
}
