/*
 * Builds AuthViewModel objects from four dependencies: the Application, FirebaseAuth,
 * FirebaseFirestore and FirebaseStorage. The constructor and create only keep the providers. Each
 * get call resolves all four providers in the same order and passes the values to newInstance,
 * which calls the constructor. A separate view model therefore comes from each get call, while the
 * dependencies may be shared, depending on how their providers are scoped.
 */
package el.colector.ui.auth;

import android.app.Application;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<FirebaseAuth> firebaseAuthProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseStorage> storageProvider;

  public AuthViewModel_Factory(Provider<Application> applicationProvider,
      Provider<FirebaseAuth> firebaseAuthProvider, Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseStorage> storageProvider) {
    this.applicationProvider = applicationProvider;
    this.firebaseAuthProvider = firebaseAuthProvider;
    this.firestoreProvider = firestoreProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public AuthViewModel get() {
    // The values are passed in the order application, auth, Firestore and storage. This order must
    // match newInstance and the AuthViewModel constructor, because swapping two arguments of the
    // same type would not be caught.
    return newInstance(applicationProvider.get(), firebaseAuthProvider.get(), firestoreProvider.get(), storageProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<FirebaseAuth> firebaseAuthProvider, Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseStorage> storageProvider) {
    return new AuthViewModel_Factory(applicationProvider, firebaseAuthProvider, firestoreProvider, storageProvider);
  }

  /**
   * Takes values that have already been resolved, so it can also be used where there are no
   * providers.
   */
  public static AuthViewModel newInstance(Application application, FirebaseAuth firebaseAuth,
      FirebaseFirestore firestore, FirebaseStorage storage) {
    return new AuthViewModel(application, firebaseAuth, firestore, storage);
  }
}
