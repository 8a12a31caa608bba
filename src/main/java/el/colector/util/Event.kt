package el.colector.util

/**
 * Wraps a value that must be handled once (e.g. a navigation request kept in UI state).
 */
open class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /** Returns the content once; later calls return null. */
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    /** Returns the content whether or not it has been handled. */
    fun peekContent(): T = content
}
