/*
 * Messages arrive as plain strings; logException gets the exception object itself.
 */
package se.norsazo.player.logging

/**
 * Receives the player's log lines, e.g. to pass them on to the app's own logging.
 */
interface ClientLogger {
    fun logDebug(message: String)
    fun logError(message: String)
    fun logException(exception: Exception)
}
