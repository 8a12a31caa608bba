/*
 * Builds RouteSearchViewModel instances for Dagger. The factory keeps a provider of
 * PublicTransportRepository. Each get() asks that provider for a repository and passes it to the
 * static newInstance, which calls the view model constructor directly.
 */
package el.colector.ui.publictransport;

import dagger.internal.Factory;

import el.colector.data.repository.PublicTransportRepository;

import javax.inject.Provider;

public final class RouteSearchViewModel_Factory implements Factory<RouteSearchViewModel> {
  private final Provider<PublicTransportRepository> publicTransportRepositoryProvider;

  public RouteSearchViewModel_Factory(
      Provider<PublicTransportRepository> publicTransportRepositoryProvider) {
    this.publicTransportRepositoryProvider = publicTransportRepositoryProvider;
  }

  @Override
  public RouteSearchViewModel get() {
    // The provider is asked again on every call, so whether successive view models share one
    // repository depends on how that provider is scoped.
    return newInstance(publicTransportRepositoryProvider.get());
  }

  public static RouteSearchViewModel_Factory create(
      Provider<PublicTransportRepository> publicTransportRepositoryProvider) {
    return new RouteSearchViewModel_Factory(publicTransportRepositoryProvider);
  }

  public static RouteSearchViewModel newInstance(
      PublicTransportRepository publicTransportRepository) {
    return new RouteSearchViewModel(publicTransportRepository);
  }
}
