/*
 * Sets the driverConsoleLink and firestore fields on a LiveLocationReporterService that already
 * exists, using two providers. create only stores the providers. injectMembers takes one value
 * from each provider and passes it to the matching static setter. The setters assign the fields
 * directly, so those fields must stay reachable from this package.
 */
package el.colector.features.driver_tools_feature.service;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.MembersInjector;

import el.colector.util.DriverConsoleLink;

import javax.inject.Provider;

public final class LiveLocationReporterService_MembersInjector implements MembersInjector<LiveLocationReporterService> {
  private final Provider<DriverConsoleLink> driverConsoleLinkProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  public LiveLocationReporterService_MembersInjector(
      Provider<DriverConsoleLink> driverConsoleLinkProvider,
      Provider<FirebaseFirestore> firestoreProvider) {
    this.driverConsoleLinkProvider = driverConsoleLinkProvider;
    this.firestoreProvider = firestoreProvider;
  }

  public static MembersInjector<LiveLocationReporterService> create(
      Provider<DriverConsoleLink> driverConsoleLinkProvider,
      Provider<FirebaseFirestore> firestoreProvider) {
    return new LiveLocationReporterService_MembersInjector(driverConsoleLinkProvider, firestoreProvider);
  }

  @Override
  public void injectMembers(LiveLocationReporterService instance) {
    injectDriverConsoleLink(instance, driverConsoleLinkProvider.get());
    injectFirestore(instance, firestoreProvider.get());
  }

  /**
   * A static method, so a caller that already holds a DriverConsoleLink can set the field without
   * going through a provider.
   */
  public static void injectDriverConsoleLink(LiveLocationReporterService instance,
      DriverConsoleLink driverConsoleLink) {
    instance.driverConsoleLink = driverConsoleLink;
  }

  public static void injectFirestore(LiveLocationReporterService instance,
      FirebaseFirestore firestore) {
    instance.firestore = firestore;
  }
}
