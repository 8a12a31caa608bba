/*
 * Builds PassengerMapViewModel objects for Dagger from a single RouteCommunicationBus provider.
 * Each get() call fetches the bus and passes it to newInstance.
 */
package el.colector.ui.passenger.map.viewmodel;

import dagger.internal.Factory;

import el.colector.di.RouteCommunicationBus;

import javax.inject.Provider;

public final class PassengerMapViewModel_Factory implements Factory<PassengerMapViewModel> {
  private final Provider<RouteCommunicationBus> busProvider;

  public PassengerMapViewModel_Factory(Provider<RouteCommunicationBus> busProvider) {
    this.busProvider = busProvider;
  }

  @Override
  public PassengerMapViewModel get() {
    // Whether successive view models share one bus depends on how the provider is bound, not on
    // this factory.
    return newInstance(busProvider.get());
  }

  public static PassengerMapViewModel_Factory create(Provider<RouteCommunicationBus> busProvider) {
    return new PassengerMapViewModel_Factory(busProvider);
  }

  /**
   * Constructor call for code that already holds a bus.
   */
  public static PassengerMapViewModel newInstance(RouteCommunicationBus bus) {
    return new PassengerMapViewModel(bus);
  }
}
