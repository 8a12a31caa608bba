/*
 * Registers PassengerMapViewModel with Hilt through two Dagger modules keyed by
 * PassengerMapViewModel.class. BindsModule puts the view model in a ViewModel map, and KeyModule
 * puts true in a boolean map.
 */
package el.colector.ui.passenger.map.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PassengerMapViewModel_HiltModules {
  /**
   * The private constructor prevents instances, because only the nested modules are used.
   */
  private PassengerMapViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PassengerMapViewModel.class)
    public abstract ViewModel binds(PassengerMapViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PassengerMapViewModel.class)
    public static boolean provide() {
      // This takes no input and returns true, so the map entry only marks that the key is present.
      return true;
    }
  }
}
