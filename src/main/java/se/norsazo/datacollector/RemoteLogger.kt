/*
 * Logger passes the android.util.Log priority, tag, message and optional throwable.
 */
package se.norsazo.datacollector

/**
 * Receives the log lines that pass the tracker's log level.
 */
interface RemoteLogger {
    fun log(priority: Int, tag: String, message: String, throwable: Throwable?)
}
