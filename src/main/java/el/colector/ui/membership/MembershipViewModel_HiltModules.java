/*
 * Registers MembershipViewModel with Hilt. BindsModule places the view model in a ViewModel map
 * under MembershipViewModel.class, and KeyModule places true in a boolean map under the same key.
 */
package el.colector.ui.membership;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MembershipViewModel_HiltModules {
  /**
   * The private constructor keeps this a namespace for the two modules.
   */
  private MembershipViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MembershipViewModel.class)
    public abstract ViewModel binds(MembershipViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MembershipViewModel.class)
    public static boolean provide() {
      // This is a constant true with no inputs, so only the key it is filed under varies.
      return true;
    }
  }
}
