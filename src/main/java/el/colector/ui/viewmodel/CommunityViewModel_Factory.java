/*
 * Supplies CommunityViewModel instances to Dagger from three providers: FirebaseFirestore,
 * FirebaseAuth and FirebaseStorage. get() resolves all three and passes them to newInstance, which
 * calls the three-argument constructor.
 */
package el.colector.ui.viewmodel;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CommunityViewModel_Factory implements Factory<CommunityViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseAuth> authProvider;

  private final Provider<FirebaseStorage> storageProvider;

  /**
   * The providers are stored without being called, so none of the Firebase objects is requested
   * until get() runs.
   */
  public CommunityViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider, Provider<FirebaseStorage> storageProvider) {
    this.firestoreProvider = firestoreProvider;
    this.authProvider = authProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public CommunityViewModel get() {
    // The argument order must match the constructor: firestore, then auth, then storage. The
    // Firestore and Storage parameters have different types, so a swap would not compile, but a
    // new parameter must be added in all four places here.
    return newInstance(firestoreProvider.get(), authProvider.get(), storageProvider.get());
  }

  public static CommunityViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider, Provider<FirebaseStorage> storageProvider) {
    return new CommunityViewModel_Factory(firestoreProvider, authProvider, storageProvider);
  }

  /**
   * This static entry builds a view model from instances the caller already has, without going
   * through the providers.
   */
  public static CommunityViewModel newInstance(FirebaseFirestore firestore, FirebaseAuth auth,
      FirebaseStorage storage) {
    return new CommunityViewModel(firestore, auth, storage);
  }
}
