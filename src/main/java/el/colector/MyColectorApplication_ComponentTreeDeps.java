/*
 * Declares an empty final class with no members, state or methods.
 */
package el.colector;

public final class MyColectorApplication_ComponentTreeDeps {
}
