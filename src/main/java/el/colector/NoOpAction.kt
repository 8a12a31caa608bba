/*
 * A singleton no-argument callback that does nothing when invoked.
 */
package el.colector

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
