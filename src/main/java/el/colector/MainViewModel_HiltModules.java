/*
 * Registers MainViewModel with Hilt's ViewModel maps, keyed lazily by its class. BindsModule maps
 * that key to the MainViewModel binding, and KeyModule maps the same key to true; both modules are
 * needed for the class to be recognised and built.
 */
package el.colector;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MainViewModel_HiltModules {
  private MainViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MainViewModel.class)
    public abstract ViewModel binds(MainViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MainViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
