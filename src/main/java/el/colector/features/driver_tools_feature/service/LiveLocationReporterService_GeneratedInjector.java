/*
 * Declares the single method through which a LiveLocationReporterService receives its field
 * values.
 */
package el.colector.features.driver_tools_feature.service;

public interface LiveLocationReporterService_GeneratedInjector {
  void injectLiveLocationReporterService(LiveLocationReporterService liveLocationReporterService);
}
