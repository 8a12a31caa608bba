/*
 * Presents KeyModule.provide() as a Dagger Factory<Boolean>. create() hands back one shared
 * instance from a nested holder class, and get() boxes the constant that provide() returns.
 */
package el.colector.ui.passenger.map.viewmodel;

import dagger.internal.Factory;

public final class PassengerMapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PassengerMapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PassengerMapViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * This is created once when the holder class is first initialised, and each create() call
     * returns it.
     */
    private static final PassengerMapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PassengerMapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
