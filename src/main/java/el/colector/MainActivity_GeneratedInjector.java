package el.colector;

/**
 * ActivityC extends this interface, so the activity component can inject a MainActivity's fields.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
