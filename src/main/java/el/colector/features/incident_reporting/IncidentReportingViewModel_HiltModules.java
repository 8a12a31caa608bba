/*
 * Adds IncidentReportingViewModel to two class-keyed maps. BindsModule maps the class to the view
 * model itself, typed as ViewModel. KeyModule maps the same class to true.
 */
package el.colector.features.incident_reporting;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class IncidentReportingViewModel_HiltModules {
  /**
   * The private constructor stops this holder class from being instantiated.
   */
  private IncidentReportingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(IncidentReportingViewModel.class)
    public abstract ViewModel binds(IncidentReportingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(IncidentReportingViewModel.class)
    public static boolean provide() {
      // The value is always true, so an entry only shows that the key exists.
      return true;
    }
  }
}
