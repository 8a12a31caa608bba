/*
 * Builds UserProfileViewModel instances for Dagger. get() reads a FirebaseFirestore from the
 * stored provider and hands it to the static newInstance, which calls the constructor.
 */
package el.colector.ui.viewmodel;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserProfileViewModel_Factory implements Factory<UserProfileViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  public UserProfileViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider) {
    this.firestoreProvider = firestoreProvider;
  }

  @Override
  public UserProfileViewModel get() {
    // The provider is queried anew on every call, so the provider's scoping decides whether view
    // models share one Firestore object.
    return newInstance(firestoreProvider.get());
  }

  public static UserProfileViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider) {
    return new UserProfileViewModel_Factory(firestoreProvider);
  }

  /**
   * Callers that already hold a Firestore can build the view model here directly.
   */
  public static UserProfileViewModel newInstance(FirebaseFirestore firestore) {
    return new UserProfileViewModel(firestore);
  }
}
