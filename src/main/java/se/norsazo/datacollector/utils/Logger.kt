/*
 * Backs the tracker's debug, warn and error calls, which all pass through one private log call
 * with an android.util.Log priority.
 */
package se.norsazo.datacollector.utils

import android.util.Log
import se.norsazo.datacollector.RemoteLogger

/**
 * Drops lines below logLevel (an android.util.Log priority). The rest go to the remote logger when
 * there is one, and to logcat when debug is set or there is no remote logger.
 */
class Logger(var logLevel: Int, private val remoteLogger: RemoteLogger? = null, private val debug: Boolean = false) {

    fun debug(tag: String, message: String) = log(Log.DEBUG, tag, message, null)

    fun warn(tag: String, message: String) = log(Log.WARN, tag, message, null)

    fun error(tag: String, message: String) = log(Log.ERROR, tag, message, null)

    fun error(tag: String, message: String, throwable: Throwable) = log(Log.ERROR, tag, message, throwable)

    private fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        // Log priorities rise from VERBOSE 2 to ERROR 6. With logLevel Log.INFO (4), debug lines
        // (3) are dropped and warn and error lines are kept. logLevel can be changed at any time.
        if (priority < logLevel) return
        if (debug || remoteLogger == null) {
            // Logcat gets the stack trace appended to the message, while the remote logger
            // receives the message and the throwable separately.
            Log.println(priority, tag, if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable))
        }
        remoteLogger?.log(priority, tag, message, throwable)
    }
}
