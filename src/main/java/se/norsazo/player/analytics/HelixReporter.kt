/*
 * Turns player events into calls on a VideoPlayback session built from the Tracker. A
 * MediaItemTransition creates the session, but only when a tracker and a media item are both
 * present. Later events go through assureStart, which sends the start event before each action. A
 * fatal error, a canceled load, the end of playback or exited drops the session, so later events
 * do nothing until the next transition. reportHelix, reportDuration and exited all return at once
 * while reporting is disabled. The autoEnd flag, the region and the PlaybackInitiated realtime are
 * kept between events and become the start values.
 */
package se.norsazo.player.analytics

import se.norsazo.datacollector.AudioStream
import se.norsazo.datacollector.CustomEventValue
import se.norsazo.datacollector.MediaType
import se.norsazo.datacollector.Tracker
import se.norsazo.datacollector.VideoEventValuesBuilder
import se.norsazo.datacollector.VideoPlayback
import se.norsazo.datacollector.VideoStream
import se.norsazo.player.common.model.analytics.Event
import se.norsazo.player.common.model.analytics.EventTime
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack

/**
 * With a null tracker no session is ever created, so every session-dependent event is a no-op.
 */
class HelixReporter(private val tracker: Tracker? = null) {
    /**
     * Makes sure completion() is sent at most once per session; createNewPlayback clears it when a
     * new session is built.
     */
    private var completed = false
    private var autoEnd = false

    /**
     * Set by IsPlaying and cleared by MediaItemTransition; TracksChanged is ignored while it is
     * false.
     */
    private var hasStartedPlaying = false

    private var videoPlayback: VideoPlayback? = null

    private var region: String? = null

    /**
     * Realtime captured at PlaybackInitiated, later passed to start so time-to-first-frame can be
     * measured for items that are not autoplay.
     */
    private var playbackInitiatedRealtimeMs = 0L
    private var enableReporting = true

    fun reportHelix(event: Event, tracksProvider: () -> AvailableTracks?) {
        if (!enableReporting) return
        when (event) {
            is Event.PlaybackInitiated -> {
                playbackInitiatedRealtimeMs = event.eventTime.realtimeMs
            }

            is Event.IsPlaying -> {
                hasStartedPlaying = true

                // Inside the block the receiver is the session, so the video string is queued on
                // the playback itself, not on the builder. Subtitle and audio labels fall back to
                // "Off" when no track is selected. playing is sent only if the session is not
                // already in its playing state.
                videoPlayback?.assureStart {
                    val tracks = tracksProvider()

                    val audio = tracks?.selectedAudioTrack()
                    val text = tracks?.selectedTextTrack()
                    val videoTrack = tracks?.selectedVideoTrack()

                    VideoEventValuesBuilder().also {
                        if (videoTrack != null) {
                            eventValuesForNextEvent(
                                arrayOf(CustomEventValue("playerVideo", videoTrack.analyticsString()))
                            )
                        }
                        it.addPlayerSubtitle(text?.label ?: FALLBACK_OFF)
                        it.addPlayerAudio(audio?.label ?: FALLBACK_OFF)
                    }.also { builder ->
                        if (!isInPlayingState) {
                            playing(event.eventTime.currentPlaybackPositionMs, builder.build())
                        }
                    }
                }
            }

            is Event.IsPaused -> videoPlayback?.assureStart {
                this.paused(event.eventTime.currentPlaybackPositionMs)
            }

            is Event.LoadError -> if (event.wasCanceled) {
                videoPlayback?.also {
                    it.error(event.eventTime.currentPlaybackPositionMs)
                }
                videoPlayback = null
            }

            is Event.PlayerError -> if (event.wasFatal) videoPlayback?.also {
                it.error(
                    currentPositionInMillis = event.eventTime.currentPlaybackPositionMs,
                    customValues = listOfNotNull(event.error?.let { error ->
                        CustomEventValue(
                            key = "errorMessage",
                            stringValue = error.fullErrorMessage()
                        )
                    })
                        .toTypedArray()
                )
                videoPlayback = null
            }

            is Event.MediaItemTransition -> {
                // Starts a new item: the per-item flag is cleared and any previous session is
                // replaced by the new one.
                hasStartedPlaying = false
                autoEnd = event.autoEnd
                tracker?.also {
                    videoPlayback = createNewPlayback(
                        it,
                        event.mediaItem,
                        event.eventTime
                    )
                    // A live item is tagged Live; a null item or a non-live item is tagged
                    // OnDemand.
                    val mediaType = if (event.mediaItem?.isMediaLive() == true) {
                        MediaType.Live
                    } else {
                        MediaType.OnDemand
                    }
                    videoPlayback?.mediaType = mediaType
                }
            }

            is Event.MetaDataUpdated -> {
                // Re-evaluates the media type because updated metadata can change whether the item
                // is live.
                if (event.mediaItem?.isMediaLive() == true) {
                    videoPlayback?.mediaType = MediaType.Live
                } else {
                    videoPlayback?.mediaType = MediaType.OnDemand
                }
            }

            is Event.BufferingStarted -> videoPlayback?.assureStart { bufferStart(event.eventTime.currentPlaybackPositionMs) }
            is Event.BufferingStopped -> videoPlayback?.assureStart { bufferStop(event.eventTime.currentPlaybackPositionMs) }
            is Event.PlaybackEnded -> videoPlayback?.assureStart {
                // The session is dropped after ended, so later events for this item do nothing
                // until the next transition.
                ended(event.mediaItemDurationMillis)
                videoPlayback = null
            }

            is Event.SeekStarted -> videoPlayback?.assureStart { seekStart(event.eventTime.currentPlaybackPositionMs) }
            is Event.SeekStopped -> videoPlayback?.assureStart { seekStop(event.eventTime.currentPlaybackPositionMs) }
            is Event.TracksChanged -> {
                // This return leaves reportHelix entirely, not just this branch.
                if (!hasStartedPlaying) return

                val audioTrack = event.tracks.selectedAudioTrack()
                val videoTrack = event.tracks.selectedVideoTrack()
                val textTrack = event.tracks.selectedTextTrack()
                val videoFormat = videoTrack?.selectedVideoFormat()

                // A stream update needs all four values; if any one is missing, nothing is sent.
                if (audioTrack == null || videoTrack == null || videoFormat == null || textTrack == null) return
                videoPlayback?.assureStart {
                    eventValuesForNextEvent(
                        arrayOf(
                            CustomEventValue("playerVideo", videoTrack.analyticsString()),
                            CustomEventValue("playerAudio", audioTrack.analyticsString()),
                            CustomEventValue("playerSubtitle", textTrack.analyticsString())
                        )
                    )
                    streamUpdated(
                        VideoStream(
                            bitrate = videoFormat.bitrate,
                            width = videoFormat.width,
                            height = videoFormat.height
                        ),
                        AudioStream(bitrate = audioTrack.bitrate),
                        event.eventTime.currentPlaybackPositionMs
                    )
                }
            }

            else -> Unit
        }
    }

    /**
     * Every call sends a position update; completion goes out once per session, on the first call
     * with sendCompleted set.
     */
    fun reportDuration(progressState: AnalyticsProgressReport) {
        if (!enableReporting) return
        videoPlayback?.also {
            it.positionUpdated(progressState.progressMillis)
            if (progressState.sendCompleted && !completed) {
                it.completion()
                completed = true
            }
        }
    }

    /**
     * Sends exited with the given progress, then drops the session so later events are ignored.
     */
    fun exited(progress: Long) {
        if (!enableReporting) return
        videoPlayback?.also {
            it.exited(progress)
        }
        videoPlayback = null
    }

    /**
     * The playback id is the transition's realtime as text, e.g. 123456 becomes "123456". Without
     * a media item it returns null and no session exists.
     */
    private fun createNewPlayback(
        helixTracker: Tracker,
        mediaTrack: MediaTrack?,
        eventTime: EventTime
    ): VideoPlayback? {
        return if (mediaTrack != null) {
            completed = false
            VideoPlayback(
                tracker = helixTracker,
                playbackId = eventTime.realtimeMs.toString(),
                contentId = mediaTrack.svtId
            )
        } else {
            null
        }
    }

    private fun VideoPlayback.assureStart(block: VideoPlayback.() -> Unit) {
        sendStart()
        this.block()
    }

    /**
     * autoplay is the text of autoEnd, e.g. "true". The region value is added only when a region
     * has been set.
     */
    private fun VideoPlayback.sendStart() {
        arrayOf(
            CustomEventValue("autoplay", "$autoEnd"),
            region?.let { CustomEventValue("playerLocalNewsRegion", it) }
        ).filterNotNull().toTypedArray().let {
            // Autoplay items start without the initiation time. Other items pass the realtime
            // captured at PlaybackInitiated, with calculateTTFF = true.
            if (autoEnd) {
                this.start(customValues = it)
            } else {
                this.start(
                    customValues = it,
                    calculateTTFF = true,
                    playbackInitiatedRealtimeMs
                )
            }
        }
    }

    /**
     * A null token is ignored, as is any token when no tracker exists.
     */
    fun setAnalyticsToken(helixAnalyticsToken: String?) {
        helixAnalyticsToken?.also {
            tracker?.setActiveUserToken(it)
        }
    }

    fun setEnableReporting(enable: Boolean) {
        enableReporting = enable
    }

    fun setRegion(region: String?) {
        this.region = region
    }

    companion object {
        const val FALLBACK_OFF = "Off"
    }
}
