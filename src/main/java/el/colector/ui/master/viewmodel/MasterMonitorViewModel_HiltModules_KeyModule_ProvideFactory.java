/*
 * Exposes KeyModule.provide() as a Dagger Factory<Boolean>. create() returns one shared instance
 * from a nested holder class, and get() boxes the constant that provide() returns.
 */
package el.colector.ui.master.viewmodel;

import dagger.internal.Factory;

public final class MasterMonitorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MasterMonitorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MasterMonitorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The JVM runs this initialiser once, the first time the holder is used, so every create()
     * call returns this same object.
     */
    private static final MasterMonitorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MasterMonitorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
