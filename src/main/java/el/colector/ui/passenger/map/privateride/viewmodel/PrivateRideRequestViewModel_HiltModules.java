/*
 * Registers PrivateRideRequestViewModel with Hilt. BindsModule maps
 * PrivateRideRequestViewModel.class to the view model as a ViewModel, and KeyModule maps the same
 * class key to true in a boolean map.
 */
package el.colector.ui.passenger.map.privateride.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PrivateRideRequestViewModel_HiltModules {
  /**
   * The private constructor makes the outer class a holder for the nested modules only.
   */
  private PrivateRideRequestViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PrivateRideRequestViewModel.class)
    public abstract ViewModel binds(PrivateRideRequestViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PrivateRideRequestViewModel.class)
    public static boolean provide() {
      // This is always true, so the entry in the boolean map only records that the key exists.
      return true;
    }
  }
}
