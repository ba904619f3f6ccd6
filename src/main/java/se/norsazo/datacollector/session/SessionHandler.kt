/*
 * Owns the current and previous Session and drives them from events passed to sessionUpdate, which
 * is synchronized so updates never overlap. Init, non-interactive, track and keep-alive events
 * first call evaluateSession, which restores a saved snapshot or starts a new numbered session,
 * and replaces an expired one by stopping it and starting another. Track and keep-alive events
 * then refresh the session timestamps, tickle the BackgroundTracker and save snapshots to
 * preferences, while background and foreground events only reach the tracker. Stopping clears the
 * snapshot, saves the stopped state as the last session and reports time spent in background. Each
 * step posts its own event on the Dispatcher.
 */
package se.norsazo.datacollector.session

import java.util.concurrent.TimeUnit

import se.norsazo.datacollector.InternalConstants
import se.norsazo.datacollector.events.Dispatcher
import se.norsazo.datacollector.events.NewSessionEvent
import se.norsazo.datacollector.events.RestoreSnapshotRequest
import se.norsazo.datacollector.events.SessionEndedEvent
import se.norsazo.datacollector.events.SessionRestoredEvent
import se.norsazo.datacollector.events.TakeSnapshotRequest
import se.norsazo.datacollector.model.IPreferences
import se.norsazo.datacollector.utils.Logger
import se.norsazo.datacollector.utils.SystemTime
import se.norsazo.datacollector.utils.TimeSource

internal class SessionHandler(
    private val preferences: IPreferences,
    private val eventBus: Dispatcher,
    private val log: Logger,
    private var idleTimeoutInMinutes: Int?,
    private val timeSource: TimeSource = SystemTime()
) {

    /**
     * Previous session, rebuilt from preferences; it is only read to compute the gap in minutes
     * before the current session.
     */
    private var lastSession: Session? = null
    var session: Session? = null
        private set
    private var backgroundTracker: BackgroundTracker
    val appStartedTimestamp = timeSource.currentTimeMillis()

    init {
        backgroundTracker = BackgroundTracker(log, eventBus, timeSource)
    }

    /**
     * Exceptions are logged and swallowed, so callers never see a failure.
     */
    @Synchronized
    internal fun sessionUpdate(what: InternalConstants.Event) {

        try {
            when (what) {
                InternalConstants.Event.Init, InternalConstants.Event.NonInteractive -> evaluateSession()

                InternalConstants.Event.Track -> {
                    evaluateSession()
                    handleEventSent()
                }

                InternalConstants.Event.KeepAlive -> {
                    evaluateSession()
                    handleKeepAlive()
                }

                // These events skip evaluateSession, so they never create a session and are
                // dropped when none is active.
                InternalConstants.Event.InBackground ->
                    if (isSessionValid) backgroundTracker.inBackground()

                InternalConstants.Event.InForeground ->
                    if (isSessionValid) backgroundTracker.inForeground()

                // do nothing if the event isn't one of the listed
                else -> {}
            }
        } catch (e: Exception) {
            log.error(TAG, "session update, got exception :-(", e)
        }

    }

    private fun evaluateSession() {

        // The session is null on the first update and after every stopSession.
        if (session == null) {

            // Is there a session we could restore?
            if (preferences.hasSnapshot()) {
                restoreState()
                // Posted whenever a snapshot existed, even if the restored session did not come
                // back as Started.
                eventBus.post(SessionRestoredEvent(session?.sessionNumber ?: 0, minutesSinceLastSession()))
            }

            // Let's create a new session if we didn't recover a valid one
            if (!isSessionValid) {
                // Reached when there was no snapshot, or it restored as Stopped or stayed in Init.
                newSession()
            }
        } else if (hasSessionExpired()) {
            stopSession()
            newSession()
        }
    }

    val isSessionValid: Boolean
        get() = session != null && session!!.isActive()

    private fun restoreState() {
        // Created with session number 0 in Init, so restore can overwrite its fields.
        session = Session(
            idleTimeoutInMinutes = idleTimeoutInMinutes ?: DEFAULT_IDLE_TIMEOUT,
            timeSource = timeSource,
            log = log
        )
        val lastSessionState = preferences.getLastSession()

        // An empty last-session map clears lastSession, which makes the reported gap 0.
        if (!lastSessionState.isEmpty()) {
            lastSession = Session(
                idleTimeoutInMinutes = idleTimeoutInMinutes ?: DEFAULT_IDLE_TIMEOUT,
                timeSource = timeSource,
                log = log
            )

            lastSession?.restore(lastSessionState)
            log.debug(TAG, "last session $lastSession")
        } else
            lastSession = null

        val state = preferences.getSnapshot()

        if (!state.isEmpty()) {
            session?.restore(state)

            log.debug(TAG, "restored session $session")
            eventBus.post(RestoreSnapshotRequest(session?.sessionNumber ?: 0, minutesSinceLastSession(), state))
        }
    }

    private fun newSession() {
        if (isSessionValid) {
            log.debug(TAG, "newSession called, but we already have an active session ")
            return
        }

        // If preferences hold no last session, lastSession keeps whatever it held before.
        val lastState = preferences.getLastSession()

        if (!lastState.isEmpty()) {
            lastSession = Session(
                idleTimeoutInMinutes = idleTimeoutInMinutes ?: DEFAULT_IDLE_TIMEOUT,
                timeSource = timeSource,
                log = log
            )

            lastSession?.restore(lastState)
            log.debug(TAG, "last session $lastSession")
        }

        val sessionNumber = preferences.getAndIncrementSessionNumber()
        session = Session(
            sessionNumber = sessionNumber,
            idleTimeoutInMinutes = idleTimeoutInMinutes ?: DEFAULT_IDLE_TIMEOUT,
            timeSource = timeSource,
            log = log
        )

        // start runs before the event is posted, so minutesSinceLastSession sees the new start
        // time.
        session?.start()
        eventBus.post(NewSessionEvent(sessionNumber, minutesSinceLastSession()))
    }

    fun hasSessionExpired(): Boolean {
        return if (session != null) session!!.hasExpired() else false
    }

    private fun handleKeepAlive() {
        if (isSessionValid) {
            session?.touchKeepAliveTimestamp()
            backgroundTracker.tickle()
            // Not forced, so keep-alives save at most one snapshot per minute.
            mayTakeSnapshot(force = false)
        }
    }

    private fun handleEventSent() {
        if (isSessionValid) {
            session?.touchEventSentTimestamp()
            backgroundTracker.tickle()
        }
        // automatically take snapshots if there have been events
        mayTakeSnapshot(force = true)
    }

    private fun mayTakeSnapshot(force: Boolean) {
        var snapshotDue = false

        if (!force) {
            val now = timeSource.currentTimeMillis()
            // With no session, MAX_VALUE makes the difference negative, so no snapshot is due; a
            // session never snapshotted has 0 and is due at once.
            val lastSnapshot =
                if (session != null) session!!.lastSnapshot else Long.MAX_VALUE

            // For example, last snapshot 100,000 and now 170,000 give 70,000 > 60,000, so a
            // snapshot is due.
            snapshotDue = (now - lastSnapshot) > 60000
        } else
            snapshotDue = true

        if (session != null && session!!.isActive() && snapshotDue) {
            val state = session?.getState(Session.State.Started)
            if (state != null) {
                eventBus.post(TakeSnapshotRequest(state))
                preferences.saveSnapshot(state)
                // The timestamp is touched only after the snapshot has been posted and saved, so
                // the one-minute check counts from a completed save.
                session?.touchSnapshotTimestamp()
            }
        }
    }

    fun stopSession() {
        val session = this.session
        if (session != null) {
            if (session.isActive())
                session.stop()

            // we really need to ensure the snapshot is cleared in a proper way,
            // otherwise we will end up with duplicate sessions
            preferences.clearSnapshot()
            // Non-null only for a session that reached Stopped; one that never started stays in
            // Init and is not saved.
            val state = session.getState(Session.State.Stopped)

            if (state != null)
                preferences.saveLastSession(state)

            // For example, 400 s in background against a 300 s session is reported as 0.
            var bgTimeSeconds = backgroundTracker.getTimeInBackground(TimeUnit.SECONDS)
            val sessionSeconds = session.sessionLength(TimeUnit.SECONDS)
            if (bgTimeSeconds > sessionSeconds) {
                log.warn(
                    TAG,
                    "session ended BUT s_bg_t=$bgTimeSeconds is bigger than s_t=$sessionSeconds"
                )
                // the background time can't exceed the session length, so it is reset
                bgTimeSeconds = 0
            }

            // An end of 0 means the session had no keep-alive or event, so no SessionEndedEvent is
            // posted.
            if (session.sessionEnd > 0)
                eventBus.post(SessionEndedEvent(session, bgTimeSeconds))
        }

        // Cleared unconditionally, so the next evaluating event restores or creates a session.
        this.session = null
    }

    /**
     * Returns the time in minutes between the current and the last session, or zero if this value is negative
     * or missing/undefined
     */
    private fun minutesSinceLastSession(): Long {
        var diff = 0L

        if (session != null && lastSession != null) {
            // Gap from the previous end to the current start: an end of 1,000,000 and a start of
            // 4,000,000 give 3,000,000 ms, which is 50 minutes.
            diff = session!!.sessionStart - lastSession!!.sessionEnd
        }

        return if (diff > 0) TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) else 0
    }

    companion object {

        private val TAG = "SessionHandler"
        /**
         * Used whenever idleTimeoutInMinutes is null.
         */
        private const val DEFAULT_IDLE_TIMEOUT = 30
    }
}
