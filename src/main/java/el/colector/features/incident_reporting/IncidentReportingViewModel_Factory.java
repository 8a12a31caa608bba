/*
 * Builds IncidentReportingViewModel objects from an IncidentRepository and a FirebaseAuth. create
 * only wraps the two providers, so nothing is resolved at that point. Each get call resolves both
 * providers and passes the values to newInstance, which calls the constructor.
 */
package el.colector.features.incident_reporting;

import com.google.firebase.auth.FirebaseAuth;

import dagger.internal.Factory;

import el.colector.data.repository.IncidentRepository;

import javax.inject.Provider;

public final class IncidentReportingViewModel_Factory implements Factory<IncidentReportingViewModel> {
  private final Provider<IncidentRepository> incidentRepositoryProvider;

  private final Provider<FirebaseAuth> firebaseAuthProvider;

  public IncidentReportingViewModel_Factory(
      Provider<IncidentRepository> incidentRepositoryProvider,
      Provider<FirebaseAuth> firebaseAuthProvider) {
    this.incidentRepositoryProvider = incidentRepositoryProvider;
    this.firebaseAuthProvider = firebaseAuthProvider;
  }

  @Override
  public IncidentReportingViewModel get() {
    // The repository is read before the auth provider, and the arguments follow that order, which
    // matches the constructor.
    return newInstance(incidentRepositoryProvider.get(), firebaseAuthProvider.get());
  }

  public static IncidentReportingViewModel_Factory create(
      Provider<IncidentRepository> incidentRepositoryProvider,
      Provider<FirebaseAuth> firebaseAuthProvider) {
    return new IncidentReportingViewModel_Factory(incidentRepositoryProvider, firebaseAuthProvider);
  }

  /**
   * Lets a caller that already has both dependencies build the view model without any providers.
   */
  public static IncidentReportingViewModel newInstance(IncidentRepository incidentRepository,
      FirebaseAuth firebaseAuth) {
    return new IncidentReportingViewModel(incidentRepository, firebaseAuth);
  }
}
