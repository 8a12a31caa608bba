/*
 * Builds MembershipViewModel objects for Dagger from three providers: FirebaseFirestore,
 * FirebaseAuth and Context. get() asks each provider for a value in that order and hands all three
 * to newInstance, which calls the constructor. create() only wraps the providers in a new factory.
 */
package el.colector.ui.membership;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MembershipViewModel_Factory implements Factory<MembershipViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseAuth> authProvider;

  /**
   * Which Context arrives here is decided by the graph binding, not by this class.
   */
  private final Provider<Context> contextProvider;

  public MembershipViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider, Provider<Context> contextProvider) {
    this.firestoreProvider = firestoreProvider;
    this.authProvider = authProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MembershipViewModel get() {
    // The providers are read on every call and nothing is cached, so each view model gets whatever
    // the providers return at that moment.
    return newInstance(firestoreProvider.get(), authProvider.get(), contextProvider.get());
  }

  public static MembershipViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider, Provider<Context> contextProvider) {
    return new MembershipViewModel_Factory(firestoreProvider, authProvider, contextProvider);
  }

  /**
   * The parameter order (firestore, auth, context) follows the constructor, and get() must pass
   * values in the same order.
   */
  public static MembershipViewModel newInstance(FirebaseFirestore firestore, FirebaseAuth auth,
      Context context) {
    return new MembershipViewModel(firestore, auth, context);
  }
}
