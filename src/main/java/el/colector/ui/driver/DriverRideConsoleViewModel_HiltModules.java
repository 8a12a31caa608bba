/*
 * Adds DriverRideConsoleViewModel to two class-keyed maps. BindsModule maps the class to the
 * instance as a ViewModel. KeyModule maps the same key to a fixed true.
 */
package el.colector.ui.driver;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DriverRideConsoleViewModel_HiltModules {
  private DriverRideConsoleViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DriverRideConsoleViewModel.class)
    public abstract ViewModel binds(DriverRideConsoleViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DriverRideConsoleViewModel.class)
    public static boolean provide() {
      // The value is constant, so an entry only shows that this class is registered.
      return true;
    }
  }
}
