/*
 * Tracks one collection session through a forward-only lifecycle of Init, Started and Stopped,
 * taking every time from the injected TimeSource. start stamps the start time. Keep-alive and
 * event-sent touches only count while the session is Started, and the later of the two is its last
 * activity, which stop copies as the end time. The expiry and heartbeat checks compare that
 * activity against limits derived from the idle timeout in minutes. getState and restore turn the
 * session into a string map and back, and restore only acts before start, inferring Started or
 * Stopped from the restored numbers.
 */
package se.norsazo.datacollector.session

import java.util.HashMap
import java.util.concurrent.TimeUnit

import se.norsazo.datacollector.utils.Logger
import se.norsazo.datacollector.utils.TimeSource

class Session(
    sessionNumber: Int = 0,
    idleTimeoutInMinutes: Int,
    private val timeSource: TimeSource,
    private val log: Logger
) {
    var sessionNumber: Int = sessionNumber
        private set

    enum class State {
        Init,
        Started,
        Stopped
    }

    var state: State = State.Init
        private set

    /**
     * Idle limit in milliseconds, computed in Long because the factor is Long; 30 minutes gives
     * 1,800,000.
     */
    private val sessionTimeout = MIN_TO_MILLIS_FACTOR * idleTimeoutInMinutes
    /**
     * Two thirds of the idle timeout, multiplied before dividing so small values stay exact: 30
     * minutes gives 1,200,000 ms, and 1 minute gives 40,000.
     */
    private val heartbeatInterval = idleTimeoutInMinutes.toLong() * 2 * MIN_TO_MILLIS_FACTOR / 3

    val sessionStart: Long
        get() = lastSessionStart

    /**
     * Missing timestamps count as 0, so this is 0 until the first keep-alive or sent event.
     */
    fun lastActive(): Long = Math.max(lastSentEvent ?: 0L, lastKeepAlive ?: 0L)

    val lastSnapshot: Long
        get() = lastSessionSnapshot

    val sessionEnd: Long
        get() = lastSessionEnd

    var lastKeepAlive: Long? = null
        private set

    var lastSentEvent: Long? = null
        private set

    private var lastSessionEnd: Long = 0
    private var lastSessionStart: Long = 0
    private var lastSessionSnapshot: Long = 0

    fun start() {
        if (state === State.Init) {
            state = State.Started
            lastSessionStart = timeSource.currentTimeMillis()
            log.debug(TAG, "Started. sessionNumber=$sessionNumber")
        }
    }

    fun stop() {
        if (state === State.Started) {
            state = State.Stopped
            // The end is the last activity rather than now, so idle time after it is not counted;
            // a session never touched ends at 0.
            lastSessionEnd = lastActive()
            log.debug(TAG, "Stopped. sessionNumber=$sessionNumber")
        }
    }

    fun touchKeepAliveTimestamp() {
        if (state == State.Started) {
            lastKeepAlive = timeSource.currentTimeMillis()
        }
    }

    fun touchEventSentTimestamp() {
        if (state == State.Started)
            lastSentEvent = timeSource.currentTimeMillis()
    }

    /**
     * Unlike the other touches, this one is not limited to the Started state.
     */
    fun touchSnapshotTimestamp() {
        lastSessionSnapshot = timeSource.currentTimeMillis()
    }

    fun isActive() = state == State.Started

    /**
     * A session with no activity never expires. abs makes a clock jump backwards count too; with a
     * 30-minute timeout, last activity 1,000,000 and now 2,900,000 give 1,900,000 > 1,800,000, so
     * the session has expired.
     */
    fun hasExpired() = lastActive() > 0 && Math.abs(timeSource.currentTimeMillis() - lastActive()) > sessionTimeout

    fun pendingHeartbeat(): Boolean {
        val keepAlive = lastKeepAlive ?: 0L
        // A missing event counts as 0, so keepAlive 1,300,000 against no event exceeds a 1,200,000
        // interval and gives true.
        return keepAlive > 0 && keepAlive - (lastSentEvent ?: 0L) > heartbeatInterval
    }

    fun backfillHeartbeat(): Boolean {
        val keepAlive = lastKeepAlive ?: 0L
        // True as soon as the latest keep-alive is newer than the latest sent event.
        return keepAlive > 0 && keepAlive > (lastSentEvent ?: 0L)
    }

    fun sessionLength(timeUnit: TimeUnit = TimeUnit.SECONDS): Long {
        // A session not yet stopped is measured up to its last activity.
        val end = if (sessionEnd <= 0) lastActive() else sessionEnd
        val diff = end - sessionStart

        // Zero or negative spans give 0, and convert truncates, so 90,500 ms gives 90 seconds.
        return if (diff > 0) timeUnit.convert(diff, TimeUnit.MILLISECONDS) else 0
    }

    fun getState(forState: State): HashMap<String, String>? {
        // Null unless the session is in exactly the requested state; "ssn", "sss" and "ssse" are
        // always present, and "s_ht" and "s_st" only when set.
        if (state !== forState) return null

        val map = HashMap<String, String>()
        map["ssn"] = sessionNumber.toString()
        map["sss"] = sessionStart.toString()
        map["ssse"] = sessionEnd.toString()
        if (lastKeepAlive != null)
            map["s_ht"] = lastKeepAlive.toString()
        if (lastSentEvent != null)
            map["s_st"] = lastSentEvent.toString()

        return map
    }

    /**
     * Missing keys keep their current values, and so do malformed "ssn", "sss" or "ssse" values,
     * while malformed "s_ht" or "s_st" values become null.
     */
    fun restore(stateMap: HashMap<String, String>) {
        // Only a fresh Init session can be restored; later calls are ignored.
        if (this.state !== State.Init)
            return

        if (stateMap.containsKey("ssn"))
            sessionNumber = stateMap["ssn"]!!.toIntOrNull() ?: sessionNumber

        if (stateMap.containsKey("sss"))
            lastSessionStart = stateMap["sss"]!!.toLongOrNull() ?: lastSessionStart

        if (stateMap.containsKey("ssse"))
            lastSessionEnd = stateMap["ssse"]!!.toLongOrNull() ?: lastSessionEnd

        if (stateMap.containsKey("s_ht"))
            lastKeepAlive = stateMap["s_ht"]!!.toLongOrNull()

        if (stateMap.containsKey("s_st"))
            lastSentEvent = stateMap["s_st"]!!.toLongOrNull()

        // A numbered session with a start and no end resumes as Started, for example ssn=3,
        // sss=1000, ssse=0. One whose end comes after its start is Stopped. Anything else stays in
        // Init.
        if (sessionNumber > 0 && sessionEnd == 0L && sessionStart > 0) {
            this.state = State.Started
        } else {
            if (sessionNumber > 0 && sessionEnd > sessionStart && sessionStart > 0) {
                this.state = State.Stopped
            }
        }
    }

    /**
     * Equality ignores lastSentEvent and the snapshot time.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other !is Session -> false

            sessionNumber == other.sessionNumber
                    && sessionStart == other.sessionStart
                    && lastKeepAlive == other.lastKeepAlive
                    && sessionEnd == other.sessionEnd
                    && state == other.state -> true

            else -> false
        }
    }

    /**
     * Uses only fields that equals also compares, so equal sessions hash alike; a null
     * lastKeepAlive hashes to 0.
     */
    override fun hashCode(): Int {
        var result = sessionNumber
        result = 31 * result + sessionStart.hashCode()
        result = 31 * result + lastKeepAlive.hashCode()
        return result
    }

    override fun toString(): String {
        return "sessionNumber=" + sessionNumber +
                " state=" + state +
                " sessionStart=" + sessionStart +
                " lastActive=${lastActive()} sessionEnd=" + sessionEnd
    }

    companion object {
        private val TAG = "Session"
        private const val MIN_TO_MILLIS_FACTOR = 60000L
    }
}
