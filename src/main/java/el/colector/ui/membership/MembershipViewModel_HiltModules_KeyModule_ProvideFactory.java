/*
 * Adapts KeyModule.provide() to Dagger's Factory<Boolean>. create() always returns the single
 * instance from the holder class, and get() boxes the result of provide().
 */
package el.colector.ui.membership;

import dagger.internal.Factory;

public final class MembershipViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MembershipViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MembershipViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The holder's static initialiser runs once, on first access, which gives every create()
     * caller the same factory.
     */
    private static final MembershipViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MembershipViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
