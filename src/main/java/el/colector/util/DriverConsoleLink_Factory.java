/*
 * Supplies DriverConsoleLink objects to Dagger; create returns one shared factory, while get and
 * newInstance build a new object on each call.
 */
package el.colector.util;

import dagger.internal.Factory;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class DriverConsoleLink_Factory implements Factory<DriverConsoleLink> {
  @Override
  public DriverConsoleLink get() {
    return newInstance();
  }

  public static DriverConsoleLink_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DriverConsoleLink newInstance() {
    return new DriverConsoleLink();
  }

  private static final class InstanceHolder {
    /**
     * Built once, when create first loads this holder class.
     */
    private static final DriverConsoleLink_Factory INSTANCE = new DriverConsoleLink_Factory();
  }
}
