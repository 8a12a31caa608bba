/*
 * Builds MasterMonitorViewModel objects for Dagger. Each get() call takes a fresh value from the
 * FirebaseFirestore provider and passes it to newInstance, so every call returns a new view model.
 */
package el.colector.ui.master.viewmodel;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MasterMonitorViewModel_Factory implements Factory<MasterMonitorViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  public MasterMonitorViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider) {
    this.firestoreProvider = firestoreProvider;
  }

  @Override
  public MasterMonitorViewModel get() {
    return newInstance(firestoreProvider.get());
  }

  public static MasterMonitorViewModel_Factory create(
      Provider<FirebaseFirestore> firestoreProvider) {
    return new MasterMonitorViewModel_Factory(firestoreProvider);
  }

  /**
   * Static route that skips the provider, for callers that already hold a Firestore instance.
   */
  public static MasterMonitorViewModel newInstance(FirebaseFirestore firestore) {
    return new MasterMonitorViewModel(firestore);
  }
}
