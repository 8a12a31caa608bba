/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean>. create() returns the one instance kept
 * in a lazily initialised holder, and get() boxes the constant from provide().
 */
package el.colector.ui.passenger.map.privateride.viewmodel;

import dagger.internal.Factory;

public final class PrivateRideRequestViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PrivateRideRequestViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrivateRideRequestViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The JVM initialises this field once, the first time InstanceHolder is touched, so create()
     * never makes a second factory.
     */
    private static final PrivateRideRequestViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrivateRideRequestViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
