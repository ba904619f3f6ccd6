/*
 * Keeps two values under the instance lock: backgroundSince, the start of the stretch not yet
 * counted, which is null while in the foreground, and timeInBackground, the running total in
 * milliseconds. inBackground and inForeground post in_background and in_foreground on the
 * dispatcher only when the state really changes.
 */
package se.norsazo.datacollector.session

import java.util.concurrent.TimeUnit
import se.norsazo.datacollector.events.Dispatcher
import se.norsazo.datacollector.events.Event
import se.norsazo.datacollector.utils.Logger
import se.norsazo.datacollector.utils.TimeSource

/**
 * Sums the time the app spends in the background. A tickle (an event or keep-alive) while in the
 * background counts the time up to that moment.
 */
internal class BackgroundTracker(private val log: Logger, private val eventBus: Dispatcher, private val timeSource: TimeSource) {
    private var backgroundSince: Long? = null
    private var timeInBackground = 0L

    @Synchronized
    fun inBackground() {
        // A second call leaves the start time unchanged.
        if (backgroundSince == null) {
            backgroundSince = timeSource.currentTimeMillis()
            eventBus.post(Event(typeName = "in_background"))
        }
    }

    @Synchronized
    fun inForeground() {
        if (backgroundSince != null) {
            // Counts the last stretch before clearing the start; otherwise that stretch would be
            // lost.
            tickle()
            backgroundSince = null
            log.debug(TAG, "back in foreground, ${timeInBackground}ms in background")
            eventBus.post(Event(typeName = "in_foreground"))
        }
    }

    @Synchronized
    fun tickle() {
        // Adds the time since the last mark and moves the mark to now. Going to the background at
        // 1000, a tickle at 4000 adds 3000, and the foreground at 5000 adds 1000 more, 4000 in
        // all.
        val since = backgroundSince ?: return
        val now = timeSource.currentTimeMillis()
        timeInBackground += now - since
        backgroundSince = now
    }

    @Synchronized
    fun getTimeInBackground(timeUnit: TimeUnit): Long = timeUnit.convert(timeInBackground, TimeUnit.MILLISECONDS)

    companion object {
        private const val TAG = "BackgroundTracker"
    }
}
