package el.colector.ui.trip;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers TripRatingViewModel in two class-keyed map multibindings. BindsModule maps the key to
 * the injected view model as a ViewModel, and KeyModule maps the same key to true.
 */
public final class TripRatingViewModel_HiltModules {
  private TripRatingViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This method needs no body. Dagger supplies the TripRatingViewModel it already knows how to
     * build and stores it under the lazy class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TripRatingViewModel.class)
    public abstract ViewModel binds(TripRatingViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TripRatingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
