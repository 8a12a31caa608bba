/*
 * Returns KeyModule's constant as a Boolean through the Factory interface. create always returns
 * the same instance, which the holder class builds when it is first loaded.
 */
package el.colector.ui.driver;

import dagger.internal.Factory;

public final class DriverRideConsoleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DriverRideConsoleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Delegates to KeyModule, so the two always give the same value.
    return DriverRideConsoleViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final DriverRideConsoleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DriverRideConsoleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
