package el.colector.ui.driver;

import dagger.internal.Factory;

/**
 * Passes KeyModule's constant out through the Factory interface. The nested holder creates a
 * single instance, and create always returns that instance.
 */
public final class TripRatingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TripRatingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Delegates so that this factory and KeyModule always give the same value.
    return TripRatingViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TripRatingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TripRatingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
