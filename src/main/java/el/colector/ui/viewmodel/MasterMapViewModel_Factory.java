/*
 * Builds MasterMapViewModel instances for Dagger. get() takes a FirebaseFirestore from the stored
 * provider and passes it to newInstance, which calls the one-argument constructor.
 */
package el.colector.ui.viewmodel;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MasterMapViewModel_Factory implements Factory<MasterMapViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  public MasterMapViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider) {
    this.firestoreProvider = firestoreProvider;
  }

  @Override
  public MasterMapViewModel get() {
    // The provider is asked on every call, so each view model receives whatever Firestore object
    // the provider returns at that moment.
    return newInstance(firestoreProvider.get());
  }

  public static MasterMapViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider) {
    return new MasterMapViewModel_Factory(firestoreProvider);
  }

  public static MasterMapViewModel newInstance(FirebaseFirestore firestore) {
    return new MasterMapViewModel(firestore);
  }
}
