/*
 * A second, separate no-argument callback that also does nothing.
 */
package el.colector

internal object NoOpActionTwo : () -> Unit {
    override fun invoke() {}
}
