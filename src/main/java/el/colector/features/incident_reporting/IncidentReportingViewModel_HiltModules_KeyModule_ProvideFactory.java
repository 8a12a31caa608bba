/*
 * Exposes KeyModule's constant through the Factory interface as a boxed Boolean. create always
 * returns one shared instance, which is built when the nested holder class is first loaded.
 */
package el.colector.features.incident_reporting;

import dagger.internal.Factory;

public final class IncidentReportingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static IncidentReportingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Delegates instead of copying the literal, so this factory always returns whatever KeyModule
    // provides.
    return IncidentReportingViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final IncidentReportingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new IncidentReportingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
