/*
 * Creates MapIncidentsViewModel instances for Dagger. A stored provider of IncidentRepository is
 * read on each get(), and the repository it returns goes to the static newInstance, which calls
 * the constructor.
 */
package el.colector.ui.viewmodel;

import dagger.internal.Factory;

import el.colector.data.repository.IncidentRepository;

import javax.inject.Provider;

public final class MapIncidentsViewModel_Factory implements Factory<MapIncidentsViewModel> {
  private final Provider<IncidentRepository> incidentRepositoryProvider;

  public MapIncidentsViewModel_Factory(
      Provider<IncidentRepository> incidentRepositoryProvider) {
    this.incidentRepositoryProvider = incidentRepositoryProvider;
  }

  @Override
  public MapIncidentsViewModel get() {
    // Each call asks the provider again, so repository sharing depends entirely on the provider's
    // scope.
    return newInstance(incidentRepositoryProvider.get());
  }

  public static MapIncidentsViewModel_Factory create(
      Provider<IncidentRepository> incidentRepositoryProvider) {
    return new MapIncidentsViewModel_Factory(incidentRepositoryProvider);
  }

  /**
   * This method is static so that callers holding a repository can build the view model without a
   * factory instance.
   */
  public static MapIncidentsViewModel newInstance(IncidentRepository incidentRepository) {
    return new MapIncidentsViewModel(incidentRepository);
  }
}
