/*
 * Builds PrivateRideRequestViewModel objects for Dagger from three providers: Context,
 * FirebaseFirestore and FirebaseAuth. get() pulls one value from each provider and forwards them
 * to newInstance, which calls the constructor. create() only stores the providers in a new
 * factory.
 */
package el.colector.ui.passenger.map.privateride.viewmodel;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrivateRideRequestViewModel_Factory implements Factory<PrivateRideRequestViewModel> {
  /**
   * The field is named for an application context, but its type is plain Context, so the graph
   * binding decides which one is supplied.
   */
  private final Provider<Context> applicationContextProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseAuth> authProvider;

  public PrivateRideRequestViewModel_Factory(Provider<Context> applicationContextProvider,
      Provider<FirebaseFirestore> firestoreProvider, Provider<FirebaseAuth> authProvider) {
    this.applicationContextProvider = applicationContextProvider;
    this.firestoreProvider = firestoreProvider;
    this.authProvider = authProvider;
  }

  @Override
  public PrivateRideRequestViewModel get() {
    // The arguments go in the order context, firestore, auth, unlike MembershipViewModel_Factory
    // where the context comes last. Keep this matched to the constructor when editing either one.
    return newInstance(applicationContextProvider.get(), firestoreProvider.get(), authProvider.get());
  }

  public static PrivateRideRequestViewModel_Factory create(
      Provider<Context> applicationContextProvider, Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider) {
    return new PrivateRideRequestViewModel_Factory(applicationContextProvider, firestoreProvider, authProvider);
  }

  /**
   * This is a direct constructor call, so it can build the view model outside the graph, for
   * example with a Context, Firestore and FirebaseAuth supplied by hand.
   */
  public static PrivateRideRequestViewModel newInstance(Context applicationContext,
      FirebaseFirestore firestore, FirebaseAuth auth) {
    return new PrivateRideRequestViewModel(applicationContext, firestore, auth);
  }
}
