/*
 * Turns player callbacks for one playback of one content id into tracked video events. start and
 * completion each go straight to the tracker once, with the playback id added as a custom value.
 * Every other state call goes through sendEvent, which asks prepareSendEvent whether to send and
 * then merges any queued custom values before calling tracker.trackVideo. prepareSendEvent keeps
 * the last accepted event type, subtype and timestamp; isInPlayingState reads them, and
 * positionUpdated uses that to emit heartbeats. Time to first frame is armed by start and reported
 * on the first playing call.
 */
package se.norsazo.datacollector

import se.norsazo.datacollector.utils.Logger
import se.norsazo.datacollector.utils.SystemTime
import se.norsazo.datacollector.utils.TimeSource

class VideoPlayback {

    val tracker: Tracker
    val playbackId: String
    val contentId: String
    private var startSent = false
    private var completionSent = false
    private var sendTimeToFirstFrame = false
    var mediaType: MediaType = MediaType.OnDemand
    private var eventCount = 0
    private var lastSentEventType: VideoEventType? = null
    private var lastSentEventSubType: VideoEventSubType? = null
    private var lastSentPositionInMillis = 0L
    /**
     * 60 seconds; positionUpdated sends a heartbeat only after more than this has passed since the
     * last recorded event.
     */
    private val heartbeatIntervalMillis = 60000L
    /**
     * Read only after start has set it together with the TTFF flag, so the maximum value is never
     * used in the subtraction.
     */
    private var sessionStartEpochMillis = Long.MAX_VALUE
    /**
     * Set in the same branch as lastSentEventType, so the heartbeat check in positionUpdated
     * reaches it only after a real time has been stored.
     */
    private var lastSentTimestampEpochMillis = Long.MAX_VALUE

    private var timeSource: TimeSource = SystemTime()
    private val log: Logger
    /**
     * Values queued here are attached once, to the next event that passes through
     * prepareEventValues; start and completion do not use them.
     */
    private var eventValuesForNextEvent: MutableList<CustomEventValue> = mutableListOf()

    constructor(timeSource: TimeSource, tracker: Tracker, playbackId: String, contentId: String) {
        this.timeSource = timeSource
        this.tracker = tracker
        this.log = tracker.log
        this.playbackId = playbackId
        this.contentId = contentId
    }

    constructor(tracker: Tracker, playbackId: String, contentId: String) {
        this.log = tracker.log
        this.tracker = tracker
        this.playbackId = playbackId
        this.contentId = contentId
    }

    /**
     * Hands over the queue and swaps in a fresh list, so each queued value goes out once; queued
     * values come first, then the call's own values.
     */
    private fun prepareEventValues(customValues: Array<CustomEventValue>?):
            VideoEventValuesBuilder {
        return if (eventValuesForNextEvent.isNotEmpty()) {
            val values = eventValuesForNextEvent
            eventValuesForNextEvent = mutableListOf()
            VideoEventValuesBuilder(values.toTypedArray()).addEventValues(customValues)
        } else VideoEventValuesBuilder(customValues)
    }

    /**
     * Null clears the queue; any other array is appended, so duplicates and repeated calls add up
     * until the next event.
     */
    fun eventValuesForNextEvent(customValues: Array<CustomEventValue>?) {
        if (customValues == null) eventValuesForNextEvent.clear()
        else eventValuesForNextEvent.addAll(customValues)
    }

    fun start(
        customValues: Array<CustomEventValue>? = null,
        calculateTTFF: Boolean = false,
        sessionStartEpochMillis: Long = timeSource.currentTimeMillis()
    ) {
        // IMPORTANT: do not send multiple start event for a playback, even if the video/stream becomes active again.
        if (startSent) return
        // The flag is set before sending and is never reset, so later calls are ignored even with
        // different arguments.
        startSent = true

        // Without calculateTTFF the session start is not stored and playing never adds a TTFF
        // value.
        if (calculateTTFF) {
            this.sessionStartEpochMillis = sessionStartEpochMillis
            sendTimeToFirstFrame = true
        }

        // Add playback_id as custom key value
        val customEventValues = VideoEventValuesBuilder(customValues)
            .addEventValue(
                CustomEventValue(PLAYBACK_ID_KEY, playbackId)
            ).build()

        // Bypasses prepareSendEvent, so it does not change the event count, the position or the
        // last-sent state.
        tracker.trackVideoStartOrCompletion(
            VIDEOSTART, contentId, contentType, *customEventValues
        )
    }

    fun completion(customValues: Array<CustomEventValue>? = null) {
        // Sent at most once per instance, by the same rule as start.
        if (completionSent) return
        completionSent = true

        // Add playback_id as custom key value
        val customEventValues = VideoEventValuesBuilder(customValues)
            .addEventValue(
                CustomEventValue(PLAYBACK_ID_KEY, playbackId)
            ).build()

        tracker.trackVideoStartOrCompletion(
            VIDEOCOMPLETION, contentId, contentType, *customEventValues
        )
    }

    /**
     * Read at send time, so mediaType must be set before start or completion to be reported as
     * live.
     */
    private val contentType: String
        get() = if (mediaType == MediaType.Live) "video-live" else "video"

    fun playing(
        currentPositionInMillis: Long,
        customValues: Array<CustomEventValue>? = null
    ) {
        // The queue is taken here, before the event checks, so queued values are used up even if
        // the Play event is then dropped.
        val eventValuesBuilder = prepareEventValues(customValues)

        if (sendTimeToFirstFrame) {
            // Cleared before sending, so only the first playing call reports TTFF; for example, a
            // start at 1000 ms and play at 3500 ms give 2.5 seconds.
            sendTimeToFirstFrame = false
            // Calculate TTFF in seconds
            val timeFromSessionStartMillis =
                timeSource.currentTimeMillis() - sessionStartEpochMillis
            val timeFromSessionStartSeconds =
                timeFromSessionStartMillis.toDouble() / 1000
            eventValuesBuilder.addTTFF(timeFromSessionStartSeconds)
        }
        // The built array goes back through prepareEventValues inside sendEvent, but the queue is
        // already empty by then.
        sendEvent(VideoEventType.Play, null, currentPositionInMillis, eventValuesBuilder.build())
    }

    fun paused(
        currentPositionInMillis: Long,
        customValues: Array<CustomEventValue>? = null
    ) {
        sendEvent(VideoEventType.Pause, null, currentPositionInMillis, customValues)
    }

    fun positionUpdated(currentPositionInMillis: Long) {
        val currentTimeMillis = timeSource.currentTimeMillis()

        // The comparison is strict; with the last event at 10000 ms, a call at 70000 ms sends
        // nothing, while 70001 ms sends a heartbeat.
        if (isInPlayingState &&
            lastSentTimestampEpochMillis + heartbeatIntervalMillis < currentTimeMillis) {
            sendEvent(VideoEventType.Heartbeat, null, currentPositionInMillis, null)
        }
    }

    /**
     * True after a Play of any subtype, such as the end of a seek or a buffer, or after a
     * heartbeat.
     */
    val isInPlayingState: Boolean
        get() = lastSentEventType != null &&
                (lastSentEventType == VideoEventType.Play ||
                        lastSentEventType == VideoEventType.Heartbeat)

    fun seekStart(
        currentPositionInMillis: Long,
        customValues: Array<CustomEventValue>? = null
    ) {
        // A Seek subtype exempts this event from the decreasing-position check, so seeking
        // backwards is not logged.
        sendEvent(
            VideoEventType.Pause, VideoEventSubType.Seek, currentPositionInMillis, customValues
        )
    }

    fun seekStop(currentPositionInMillis: Long, customValues: Array<CustomEventValue>? = null) {
        sendEvent(
            VideoEventType.Play, VideoEventSubType.Seek, currentPositionInMillis, customValues
        )
    }

    fun bufferStart(
        currentPositionInMillis: Long,
        customValues: Array<CustomEventValue>? = null
    ) {
        // After a plain Pause this is logged as a buffer event when paused, but it is still sent.
        sendEvent(
            VideoEventType.Pause, VideoEventSubType.Buffer,
            currentPositionInMillis, customValues
        )
    }

    fun bufferStop(
        currentPositionInMillis: Long,
        customValues: Array<CustomEventValue>? = null
    ) {
        sendEvent(
            VideoEventType.Play, VideoEventSubType.Buffer,
            currentPositionInMillis, customValues
        )
    }

    /**
     * End events make every later event log "AFTER end", and that check runs first, ahead of the
     * rest.
     */
    fun error(currentPositionInMillis: Long, customValues: Array<CustomEventValue>? = null) {
        sendEvent(
            VideoEventType.End, VideoEventSubType.Error,
            currentPositionInMillis, customValues
        )
    }

    fun ended(currentPositionInMillis: Long, customValues: Array<CustomEventValue>? = null) {
        sendEvent(
                VideoEventType.End, VideoEventSubType.Ended,
                currentPositionInMillis, customValues
        )
    }

    fun exited(currentPositionInMillis: Long, customValues: Array<CustomEventValue>? = null) {
        sendEvent(
            VideoEventType.End, VideoEventSubType.Exited,
            currentPositionInMillis, customValues
        )
    }

    fun streamUpdated(
        videoStream: VideoStream,
        audioStream: AudioStream,
        currentPosition: Long
    ) {
        // Resolution is sent as width, an x and height, for example 1920x1080; both bitrates are
        // sent as numeric values.
        val customEventValues = arrayOf(
                CustomEventValue(VIDEO_BITRATE_KEY, numericValue = videoStream.bitrateInBitsPerSec),
                CustomEventValue(VIDEO_RESOLUTION_KEY,
                        videoStream.widthInPixels.toString() + "x" + videoStream.heightInPixels),
                CustomEventValue(AUDIO_BITRATE_KEY, numericValue = audioStream.bitrateInBitsPerSec)
        )
        // Sent as a Heartbeat, so it is dropped while in a plain paused state, but it is never
        // treated as a duplicate.
        sendEvent(
            VideoEventType.Heartbeat,
            VideoEventSubType.StreamUpdated, currentPosition, customEventValues
        )
    }

    /**
     * Runs under the instance lock, and only the first matching condition is acted on; after an
     * End, for example, the duplicate and event-limit checks are not reached.
     */
    @Synchronized
    private fun prepareSendEvent(
        eventType: VideoEventType,
        eventSubType: VideoEventSubType? = null,
        currentPositionInMillis: Long
    ): Boolean {
        if (isAfterEnd(lastSentEventType)) {
            log.error(TAG, "Got " + eventType + " AFTER end")
        } else if (isDecreasingPlayheadPosition(
                currentPositionInMillis, lastSentPositionInMillis, eventSubType
            )) {
            log.error(
                TAG, "New position is less than previous position for " +
                        "$eventType $eventSubType"
            )
        } else if (isDuplicate(lastSentEventType, lastSentEventSubType, eventType, eventSubType)) {
            log.error(
                TAG,
                "Duplicated $eventType ${eventSubType ?: ""}"
            )
            // Only this branch, the event limit and the paused heartbeat return false and drop the
            // event; the other checks only log.
            return false
        } else if (isTooMany(eventCount)) {
            log.error(TAG, "Too many events for this VideoSession (over 10000)")
            return false
        } else if (isUnordered(lastSentEventType, eventType)) {
            log.error(TAG, "Wrong event order: two play events after another")
        } else if (isHeartbeatInPausedState(eventType)) {
            log.error(TAG, "Wrong event order: a heartbeat when paused")
            return false
        } else if (isNegativePosition(currentPositionInMillis)){
            log.error(TAG, "The position is negative")
        } else if (isBufferInPausedState(eventSubType)) {
            log.error(TAG, "Wrong event order: a buffer event when paused")
        } else {
            // The last-sent type, subtype and timestamp change only when no check matched; an
            // event that logged a warning is still sent without updating them.
            lastSentTimestampEpochMillis = timeSource.currentTimeMillis()
            lastSentEventType = eventType
            lastSentEventSubType = eventSubType
        }
        return true
    }

    /**
     * Called by every state method except start and completion.
     */
    private fun sendEvent(
        eventType: VideoEventType,
        eventSubType: VideoEventSubType? = null,
        currentPosition: Long,
        eventValues: Array<CustomEventValue>? = null
    ) {
        if (prepareSendEvent(eventType, eventSubType, currentPosition)) {

            val eventValuesBuilder = prepareEventValues(eventValues)
            val customEventValues = eventValuesBuilder.build()
            val isLive = mediaType == MediaType.Live

            // Position and count are updated for every event that passes, including events that
            // logged a warning.
            lastSentPositionInMillis = currentPosition
            eventCount++

            if (customEventValues.isEmpty()) {
                tracker.trackVideo(
                        eventType, eventSubType, currentPosition, playbackId, contentId, isLive)
            } else {
                tracker.trackVideo(eventType, eventSubType,
                        currentPosition, playbackId, contentId, isLive, *customEventValues)
            }
        }
    }

    private fun isAfterEnd(lastSentEventType: VideoEventType?): Boolean {
        return lastSentEventType == VideoEventType.End
    }

    private fun isUnordered(
        lastSentEventType: VideoEventType?,
        eventType: VideoEventType
    ): Boolean {
        // A Play with a Seek or Buffer subtype after a Play is not a duplicate, because the
        // subtypes differ, so it reaches this check and is logged.
        return eventType == VideoEventType.Play && lastSentEventType == VideoEventType.Play
    }

    private fun isHeartbeatInPausedState(eventType: VideoEventType): Boolean {
        return isInPausedState && eventType == VideoEventType.Heartbeat
    }

    private fun isBufferInPausedState(eventSubType: VideoEventSubType?): Boolean {
        return isInPausedState && eventSubType == VideoEventSubType.Buffer
    }

    /**
     * Pauses with a Seek or Buffer subtype do not count as paused here.
     */
    private val isInPausedState: Boolean
        get() = lastSentEventType == VideoEventType.Pause && lastSentEventSubType == null

    // Seek or Buffer event can decrease playhead position
    private fun isDecreasingPlayheadPosition(
        currentPositionInMillis: Long,
        lastPositionInMillis: Long,
        eventSubType: VideoEventSubType?
    ): Boolean {
        // For example, with the last position at 5000 ms a plain Pause at 4000 ms is logged, while
        // a Seek at 4000 ms is not.
        return currentPositionInMillis < lastPositionInMillis &&
                eventSubType !== VideoEventSubType.Seek &&
                eventSubType !== VideoEventSubType.Buffer
    }

    private fun isDuplicate(
        lastSentEventType: VideoEventType?,
        lastSentEventSubType: VideoEventSubType?,
        eventType: VideoEventType,
        eventSubType: VideoEventSubType?
    ): Boolean {
        // Heartbeats are never duplicates, so periodic heartbeats can repeat.
        return lastSentEventType == eventType && lastSentEventSubType == eventSubType &&
                eventType != VideoEventType.Heartbeat
    }

    private fun isNegativePosition(currentPositionInMillis: Long): Boolean {
        return currentPositionInMillis < 0
    }

    private fun isTooMany(eventCount: Int): Boolean {
        // The count starts at 0 and grows only in sendEvent, so 10000 events get through and the
        // next one is dropped.
        return eventCount >= 10_000
    }

    companion object {
        private const val TAG = "VideoPlayback"
        private const val VIDEOSTART = "videostart"
        private const val VIDEOCOMPLETION = "videocompletion"
        private const val PLAYBACK_ID_KEY = "playback_id"
        /**
         * Public keys that callers can use when building custom event values.
         */
        const val SUBTITLE_KEY = "playerSubtitle"
        const val AUDIO_KEY = "playerAudio"
        const val AUTOPLAY_KEY = "playerAutoplay"
        const val AUDIO_BITRATE_KEY = "audioBitrate"
        const val VIDEO_BITRATE_KEY = "videoBitrate"
        const val VIDEO_RESOLUTION_KEY = "videoResolution"
        const val QOE_TTFF_KEY = "qoeTTFF"
        const val MANIFEST_NAME_KEY = "manifestName"
        const val BANDWIDTH_LIMIT_KEY = "playerLimitBandwidth"
    }
}
