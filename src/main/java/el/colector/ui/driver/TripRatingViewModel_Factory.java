/*
 * Builds TripRatingViewModel objects from FirebaseFirestore, an AuthRepository and a
 * SavedStateHandle. create and the constructor only store the three providers. Each get call
 * resolves them and passes the values to newInstance, which calls the constructor. Because the
 * SavedStateHandle comes from a provider, the handle that gets used is whichever one that provider
 * returns when get is called.
 */
package el.colector.ui.driver;

import androidx.lifecycle.SavedStateHandle;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import el.colector.data.repository.AuthRepository;

import javax.inject.Provider;

public final class TripRatingViewModel_Factory implements Factory<TripRatingViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public TripRatingViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.firestoreProvider = firestoreProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public TripRatingViewModel get() {
    // The providers are read in the order Firestore, auth repository, saved-state handle, which
    // matches the parameter order of the constructor.
    return newInstance(firestoreProvider.get(), authRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static TripRatingViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new TripRatingViewModel_Factory(firestoreProvider, authRepositoryProvider, savedStateHandleProvider);
  }

  /**
   * Lets a caller build the view model directly from values it already holds, without any
   * providers.
   */
  public static TripRatingViewModel newInstance(FirebaseFirestore firestore,
      AuthRepository authRepository, SavedStateHandle savedStateHandle) {
    return new TripRatingViewModel(firestore, authRepository, savedStateHandle);
  }
}
