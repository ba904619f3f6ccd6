/*
 * Sends EventLogger debug output and its own messages to an optional client logger; errors and
 * exceptions also go to the shared logError, so they are recorded even without one.
 */
package se.norsazo.player.logging

import androidx.media3.exoplayer.util.EventLogger

class PlayerLogger(private val clientLogger: ClientLogger? = null) : EventLogger() {

    override fun logd(msg: String) {
        clientLogger?.logDebug(msg)
    }

    fun log(msg: String) {
        logd(msg)
    }

    fun logError(msg: String) {
        se.norsazo.player.common.util.logError(PlayerLogger::class.java.simpleName, msg)
        clientLogger?.logError(msg)
    }

    fun logException(exception: Exception) {
        se.norsazo.player.common.util.logError(
            PlayerLogger::class.java.simpleName,
            exception.message ?: "Exception"
        )
        clientLogger?.logException(exception)
    }
}
