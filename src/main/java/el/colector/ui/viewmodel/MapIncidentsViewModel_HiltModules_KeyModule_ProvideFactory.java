/*
 * Turns KeyModule.provide into a Dagger Factory of Boolean. get() delegates to the static provide,
 * and create() returns one shared, lazily built instance.
 */
package el.colector.ui.viewmodel;

import dagger.internal.Factory;

public final class MapIncidentsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MapIncidentsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MapIncidentsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialisation of this holder builds the instance once, on the first call to create().
   */
  private static final class InstanceHolder {
    private static final MapIncidentsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MapIncidentsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
