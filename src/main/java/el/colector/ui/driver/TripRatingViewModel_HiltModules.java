/*
 * Adds TripRatingViewModel to two class-keyed maps. BindsModule maps the class to the instance as
 * a ViewModel. KeyModule maps the same class to true.
 */
package el.colector.ui.driver;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TripRatingViewModel_HiltModules {
  private TripRatingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TripRatingViewModel.class)
    public abstract ViewModel binds(TripRatingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TripRatingViewModel.class)
    public static boolean provide() {
      // Always true: only the presence of the entry carries meaning, not its value.
      return true;
    }
  }
}
