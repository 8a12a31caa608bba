/*
 * Adapts KeyModule.provide to Dagger's Factory of Boolean. get() boxes the value, and create()
 * always returns the same lazily created instance.
 */
package el.colector.ui.trip;

import dagger.internal.Factory;

public final class TripRatingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TripRatingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TripRatingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class keeps the single instance from being created until create() is first called.
   */
  private static final class InstanceHolder {
    private static final TripRatingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TripRatingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
