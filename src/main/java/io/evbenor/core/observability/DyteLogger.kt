/*
 * Minimal level-tagged logger that prints one line per call; nothing is filtered or buffered.
 */
package io.evbenor.core.observability

/**
 * Info goes to standard output, warnings and errors to standard error.
 */
object DyteLogger {
    fun info(message: String) = println("INFO $message")

    fun warn(message: String) = System.err.println("WARN $message")

    /**
     * A throwable is appended by its toString, so no stack trace is printed.
     */
    fun error(message: String, throwable: Throwable? = null) =
        System.err.println("ERROR $message${throwable?.let { " $it" } ?: ""}")
}
