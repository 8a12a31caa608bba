/*
 * Declares the single method that SingletonC implements to inject MyColectorApplication.
 */
package el.colector;

public interface MyColectorApplication_GeneratedInjector {
  void injectMyColectorApplication(MyColectorApplication myColectorApplication);
}
