/*
 * Turns Media3 analytics callbacks and direct calls from the player into a stream of Event values
 * that consumers read from eventChannel. attach registers one listener on the collector. Its
 * callbacks build an EventTime from Media3's event time and choose which event to send by looking
 * at previousEvent, so an earlier event can suppress or reshape a later one: a seek start, for
 * example, turns the next play into SeekStopped. Every event, whether it comes from a callback or
 * from a public method, passes through emitEvent, which records it as previousEvent and offers it
 * to the channel. The public methods share that state, so calling one also changes what the
 * listener emits next.
 */
package se.norsazo.player.analytics

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
import androidx.media3.common.Player.DISCONTINUITY_REASON_AUTO_TRANSITION
import androidx.media3.common.Player.DISCONTINUITY_REASON_SEEK
import androidx.media3.common.Player.STATE_BUFFERING
import androidx.media3.common.Player.STATE_ENDED
import androidx.media3.common.Player.STATE_READY
import androidx.media3.common.Tracks
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.analytics.AnalyticsCollector
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import kotlinx.coroutines.channels.Channel
import se.norsazo.player.common.model.analytics.Event
import se.norsazo.player.common.model.analytics.Event.BufferingStarted
import se.norsazo.player.common.model.analytics.Event.BufferingStopped
import se.norsazo.player.common.model.analytics.Event.ChromeCastSessionEnded
import se.norsazo.player.common.model.analytics.Event.ChromeCastSessionEnding
import se.norsazo.player.common.model.analytics.Event.ChromeCastSessionStarted
import se.norsazo.player.common.model.analytics.Event.ChromeCastSessionStarting
import se.norsazo.player.common.model.analytics.Event.IsPaused
import se.norsazo.player.common.model.analytics.Event.IsPlaying
import se.norsazo.player.common.model.analytics.Event.IsReady
import se.norsazo.player.common.model.analytics.Event.LoadError
import se.norsazo.player.common.model.analytics.Event.MediaItemTransition
import se.norsazo.player.common.model.analytics.Event.MetaDataUpdated
import se.norsazo.player.common.model.analytics.Event.NoEvent
import se.norsazo.player.common.model.analytics.Event.PlaybackEnded
import se.norsazo.player.common.model.analytics.Event.PlaybackInitiated
import se.norsazo.player.common.model.analytics.Event.QueueFinished
import se.norsazo.player.common.model.analytics.Event.SeekStarted
import se.norsazo.player.common.model.analytics.Event.SeekStopped
import se.norsazo.player.common.model.analytics.Event.TracksChanged
import se.norsazo.player.common.model.analytics.EventTime
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.TrackMapper
import se.norsazo.player.service.ErrorHandler
import java.io.IOException

/**
 * errorHandler is used only by onPlayerError, to map a PlaybackException. analyticsCollector
 * receives the listener that attach adds.
 */
internal class AnalyticsEmitter(private val analyticsCollector: AnalyticsCollector, private val errorHandler: ErrorHandler) {

    /**
     * Starts as NoEvent. The listener callbacks copy this value before they emit, and their
     * suppression rules depend on it. Because it is public and mutable, setting it from outside
     * changes those decisions.
     */
    var previousEvent: Event = NoEvent
    /**
     * Holds up to 42 buffered events. trySend never suspends, so when the buffer is full the event
     * is not delivered.
     */
    val eventChannel: Channel<Event> = Channel(42)
    /**
     * Used by onTracksChanged to turn Media3 track groups into the app's track model under the
     * current settings.
     */
    val trackMapper = TrackMapper()

    /**
     * The three lambdas are invoked inside the callbacks, not here, so each callback sees the
     * current end progress, player state and settings. Each call adds another listener, so calling
     * attach twice would emit every player event twice.
     */
    fun attach(
        fetchEndProgress: () -> Long,
        currentPlayerState: () -> PlayerState,
        settingsState: () -> SettingsState,
    ) {
        analyticsCollector.addListener(
            object : AnalyticsListener {

                override fun onMediaItemTransition(
                    eventTime: AnalyticsListener.EventTime,
                    mediaItem: MediaItem?,
                    mediaItemTransitionReason: Int,
                ) {
                    // Captured before emitting, because emitting MediaItemTransition overwrites
                    // previousEvent and the PlaybackEnded checks below must see the event that
                    // came before this transition.
                    val previous = previousEvent
                    // A repeat of the same item counts as automatic, like a move to the next item.
                    // A seek or a playlist change does not.
                    val automatic = mediaItemTransitionReason == MEDIA_ITEM_TRANSITION_REASON_AUTO ||
                            mediaItemTransitionReason == MEDIA_ITEM_TRANSITION_REASON_REPEAT
                    // Prefers the queue entry whose svtId equals the new item's mediaId.
                    val trackMatch = currentPlayerState().queue.find { mediaItem?.mediaId == it.svtId }
                    // The fallback tag must be a MediaTrack or null, since any other type makes
                    // the cast throw. When both lookups give null, the event is sent with a null
                    // item.
                    val localMediaItem = trackMatch ?: mediaItem?.localConfiguration?.tag as MediaTrack?
                    if (mediaItem != null) {
                        // When Media3 reports no item, no transition is emitted, but the IsPlaying
                        // checks below still run. The event always reports position 0.
                        emitEvent(
                            MediaItemTransition(
                                se.norsazo.player.common.model.analytics.EventTime(
                                    realtimeMs = eventTime.realtimeMs,
                                    currentPlaybackPositionMs = 0,
                                ),
                                localMediaItem,
                                automatic,
                            ),
                        )
                    }

                    // Playback starts again after an ended item, so announce that it is playing. A
                    // repeat is announced by the block below.
                    if (mediaItemTransitionReason == MEDIA_ITEM_TRANSITION_REASON_AUTO && previous is PlaybackEnded) {
                        // Example: an item ends and the next one starts, so
                        // onPositionDiscontinuity emits PlaybackEnded with autoEnd true. This
                        // callback then emits MediaItemTransition and, because the captured
                        // previous is PlaybackEnded, IsPlaying at position 0.
                        emitEvent(
                            IsPlaying(
                                se.norsazo.player.common.model.analytics.EventTime(
                                    realtimeMs = eventTime.realtimeMs,
                                    currentPlaybackPositionMs = 0,
                                ),
                            ),
                        )
                    }
                    // Here the PlaybackEnded may come from onPlaybackStateChanged or
                    // onPositionDiscontinuity. The repeated item is then reported as playing again
                    // at position 0.
                    if (mediaItemTransitionReason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT && previous is PlaybackEnded) {
                        emitEvent(
                            IsPlaying(
                                se.norsazo.player.common.model.analytics.EventTime(
                                    realtimeMs = eventTime.realtimeMs,
                                    currentPlaybackPositionMs = 0,
                                ),
                            ),
                        )
                    }
                }

                // Chooses among IsPlaying, IsPaused, SeekStopped and BufferingStopped by looking
                // at the previous event.
                override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
                    // Play state changes after an ended item are not reported.
                    val previous = previousEvent
                    // The suppression lasts until another event, such as IsReady or
                    // MediaItemTransition, replaces previousEvent.
                    if (previous is PlaybackEnded) {
                        return
                    }
                    val time = se.norsazo.player.common.model.analytics.EventTime(
                        realtimeMs = eventTime.realtimeMs,
                        currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs,
                    )
                    // previous is a local copy, so the IsPaused below still follows. Example:
                    // BufferingStarted followed by isPlaying false emits BufferingStopped and then
                    // IsPaused.
                    if (!isPlaying && previous is BufferingStarted) {
                        emitEvent(BufferingStopped(time))
                    }
                    if (isPlaying) {
                        // After SeekStarted, resuming emits SeekStopped only, not IsPlaying.
                        if (previous is SeekStarted) {
                            emitEvent(SeekStopped(time))
                        } else {
                            emitEvent(IsPlaying(time))
                        }
                    } else if (previous !is SeekStarted) {
                        // A pause that follows SeekStarted emits nothing, so SeekStarted stays in
                        // previousEvent until playback resumes.
                        emitEvent(IsPaused(time))
                    }
                }

                override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, playbackState: Int) {
                    val previous = previousEvent
                    // Buffering right after SeekStarted, TracksChanged, MediaItemTransition or
                    // MetaDataUpdated is not reported. After any other event, even an earlier
                    // BufferingStarted, another BufferingStarted is emitted.
                    if (playbackState == STATE_BUFFERING &&
                        previous !is SeekStarted &&
                        previous !is TracksChanged &&
                        previous !is MediaItemTransition &&
                        previous !is MetaDataUpdated
                    ) {
                        emitEvent(
                            BufferingStarted(
                                se.norsazo.player.common.model.analytics.EventTime(
                                    realtimeMs = eventTime.realtimeMs,
                                    currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs,
                                ),
                            ),
                        )
                    }
                    // Every change to ready emits IsReady, whatever came before, and this replaces
                    // the value held in previousEvent.
                    if (playbackState == STATE_READY) {
                        emitEvent(
                            IsReady(
                                se.norsazo.player.common.model.analytics.EventTime(
                                    realtimeMs = eventTime.realtimeMs,
                                    currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs,
                                ),
                            ),
                        )
                    }

                    // fetchEndProgress() is called twice, once for the position and once for the
                    // second value. autoEnd is false here, while the auto-transition case in
                    // onPositionDiscontinuity passes true.
                    if (playbackState == STATE_ENDED) {
                        emitEvent(
                            PlaybackEnded(
                                se.norsazo.player.common.model.analytics.EventTime(
                                    realtimeMs = eventTime.realtimeMs,
                                    currentPlaybackPositionMs = fetchEndProgress(),
                                ),
                                fetchEndProgress(),
                                false,
                            ),
                        )
                    }
                }

                override fun onPositionDiscontinuity(
                    eventTime: AnalyticsListener.EventTime,
                    oldPosition: Player.PositionInfo,
                    newPosition: Player.PositionInfo,
                    reason: Int,
                ) {
                    // Only seeks and automatic transitions are reported. Any other discontinuity
                    // reason emits nothing.
                    when {
                        // Seek within the same media item. Keep this first in order to keep the same media item
                        reason == DISCONTINUITY_REASON_SEEK && newPosition.mediaItemIndex == oldPosition.mediaItemIndex -> {
                            // The seek carries the content position it left, not the target
                            // position.
                            emitEvent(
                                SeekStarted(
                                    se.norsazo.player.common.model.analytics.EventTime(
                                        realtimeMs = eventTime.realtimeMs,
                                        currentPlaybackPositionMs = oldPosition.contentPositionMs,
                                    ),
                                ),
                            )
                        }
                        // Seek to another media item in the queue
                        reason == DISCONTINUITY_REASON_SEEK && newPosition.mediaItemIndex != oldPosition.mediaItemIndex -> {
                            // Leaving an item by seeking ends it with autoEnd false and the old
                            // position. The following transition has a seek reason, so it emits
                            // MediaItemTransition but no IsPlaying.
                            emitEvent(
                                PlaybackEnded(
                                    se.norsazo.player.common.model.analytics.EventTime(
                                        realtimeMs = eventTime.realtimeMs,
                                        currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs,
                                    ),
                                    oldPosition.positionMs,
                                    false,
                                ),
                            )
                        }
                        // Playback completed a media item and continues to next item in queue
                        reason == DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                            // Example: item A finishes at 600000 ms and the next item starts.
                            // PlaybackEnded carries 600000 from oldPosition with autoEnd true, and
                            // the auto-reason onMediaItemTransition that follows then emits
                            // IsPlaying.
                            emitEvent(
                                PlaybackEnded(
                                    se.norsazo.player.common.model.analytics.EventTime(
                                        realtimeMs = eventTime.realtimeMs,
                                        currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs,
                                    ),
                                    oldPosition.positionMs,
                                    true,
                                ),
                            )
                        }
                    }
                }

                override fun onPlayerError(
                    eventTime: AnalyticsListener.EventTime,
                    error: PlaybackException,
                ) {
                    val state = currentPlayerState()
                    // Errors that arrive while the player state is not PlayerState.Active are not
                    // emitted at all.
                    if (state is PlayerState.Active) {
                        // A null result still emits the event, with wasFatal false.
                        val playerError = errorHandler.getPlayerError(state, error)
                        // wasFatal is true only when the mapped error exists and its
                        // shouldDisplayError is true.
                        emitEvent(
                            Event.PlayerError(
                                se.norsazo.player.common.model.analytics.EventTime(
                                    realtimeMs = eventTime.realtimeMs,
                                    currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs,
                                ),
                                error = playerError,
                                wasFatal = playerError?.shouldDisplayError == true,
                            ),
                        )
                    }
                }

                override fun onLoadError(
                    eventTime: AnalyticsListener.EventTime,
                    loadEventInfo: LoadEventInfo,
                    mediaLoadData: MediaLoadData,
                    error: IOException,
                    wasCanceled: Boolean,
                ) {
                    // Every load error is emitted, canceled loads included, with the canceled flag
                    // passed on and no check of previousEvent.
                    emitEvent(
                        LoadError(
                            se.norsazo.player.common.model.analytics.EventTime(
                                realtimeMs = eventTime.realtimeMs,
                                currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs,
                            ),
                            error,
                            wasCanceled,
                        ),
                    )
                }

                override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
                    // Track changes right after a metadata update are not reported, and
                    // previousEvent keeps the MetaDataUpdated.
                    if (previousEvent is MetaDataUpdated) {
                        return
                    }
                    // settingsState() is read on each call, so the mapping uses the settings in
                    // force when the tracks change.
                    val currentTracks = trackMapper.getCurrentTracks(tracks.groups, settingsState())
                    // Requires at least one mapped track and requires the current item's tracks to
                    // be loaded; otherwise nothing is emitted.
                    if (currentTracks.hasAnyTracks() && !currentPlayerState().currentMediaItemTracks().isNotLoaded()) {
                        // Track changes within the first second of playback are not reported.
                        if (eventTime.eventPlaybackPositionMs > 1_000) {
                            // The check uses eventPlaybackPositionMs, while the event carries
                            // currentPlaybackPositionMs. A position of exactly 1000 ms is still
                            // suppressed.
                            emitEvent(
                                TracksChanged(
                                    se.norsazo.player.common.model.analytics.EventTime(
                                        realtimeMs = eventTime.realtimeMs,
                                        currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs,
                                    ),
                                    currentTracks,
                                ),
                            )
                        }
                    }
                }
            },
        )
    }

    /**
     * previousEvent is set before the send and is set even when trySend fails, so later
     * suppression rules see every event that passes through here.
     */
    private fun emitEvent(event: Event) {
        previousEvent = event
        eventChannel.trySend(event)
    }

    /**
     * Without a timestamp, the event is stamped with wall-clock time from Clock.DEFAULT. The
     * position is always 0.
     */
    fun playbackInitiated(playbackInitiatedTimestamp: Long? = null) {
        emitEvent(
            PlaybackInitiated(
                eventTime = EventTime(
                    realtimeMs = playbackInitiatedTimestamp
                        ?: Clock.DEFAULT.currentTimeMillis(),
                    currentPlaybackPositionMs = 0,
                ),
            ),
        )
    }
    /**
     * MetaDataUpdated becomes previousEvent, which mutes the next onTracksChanged and the next
     * buffering callback.
     */
    fun onMediaUpdated(mediaItem: MediaTrack) {
        emitEvent(
            MetaDataUpdated(
                eventTime = EventTime(
                    realtimeMs = Clock.DEFAULT.currentTimeMillis(),
                    currentPlaybackPositionMs = 0,
                ),
                mediaItem = mediaItem,
            ),
        )
    }

    /**
     * Reports a restart as a MediaItemTransition with realtimeMs 0 and the given autoEnd flag. The
     * listener's PlaybackEnded checks do not run for it.
     */
    fun onRestartMedia(autoEnd: Boolean, mediaItem: MediaTrack) {
        emitEvent(
            MediaItemTransition(
                EventTime(
                    realtimeMs = 0,
                    currentPlaybackPositionMs = 0,
                ),
                mediaItem = mediaItem,
                autoEnd = autoEnd,
            ),
        )
    }

    fun onQueueFinished(playerState: PlayerState, progressState: ProgressState) {
        // Emits only when the current item is the last queue entry and progress lies within the
        // final 2 seconds, both bounds included. Example: with a duration of 600 s, progress 598
        // to 600 emits, while 597 or 601 does not. queue.last() throws on an empty queue.
        if (playerState.currentMediaItem() == playerState.queue.last() &&
            progressState.durationSeconds() - 2 <= progressState.progressSeconds() &&
            progressState.progressSeconds() <= progressState.durationSeconds()
        ) {
            emitEvent(
                QueueFinished(
                    EventTime(
                        realtimeMs = 0,
                        currentPlaybackPositionMs = 0,
                    ),
                    mediaItem = playerState.currentMediaItem(),
                    autoEnd = true,
                ),
            )
        }
    }

    /**
     * Carries the item's full duration in milliseconds as mediaItemDurationMillis, with realtimeMs
     * and position both 0.
     */
    fun onPlaybackEnded(autoEnd: Boolean, mediaItem: MediaTrack) {
        emitEvent(
            PlaybackEnded(
                EventTime(
                    realtimeMs = 0,
                    currentPlaybackPositionMs = 0,
                ),
                mediaItemDurationMillis = mediaItem.durationMilliseconds(),
                autoEnd = autoEnd,
            ),
        )
    }

    /**
     * Like the other three session methods, it stamps the event with wall-clock time from
     * Clock.DEFAULT and position 0, and passes a null sessionId on unchanged.
     */
    fun chromeCastSessionEnded(sessionId: String?, errorCode: Int) {
        emitEvent(
            ChromeCastSessionEnded(
                eventTime = EventTime(
                    realtimeMs = Clock.DEFAULT.currentTimeMillis(),
                    currentPlaybackPositionMs = 0,
                ),
                sessionId = sessionId,
                errorCode = errorCode,
            ),
        )
    }

    /**
     * hasMedia is passed through as given.
     */
    fun chromeCastSessionEnding(sessionId: String?, hasMedia: Boolean) {
        emitEvent(
            ChromeCastSessionEnding(
                eventTime = EventTime(
                    realtimeMs = Clock.DEFAULT.currentTimeMillis(),
                    currentPlaybackPositionMs = 0,
                ),
                sessionId = sessionId,
                hasMedia = hasMedia,
            ),
        )
    }

    /**
     * Only the session id and a timestamp are recorded.
     */
    fun chromeCastSessionStarted(sessionId: String?) {
        emitEvent(
            ChromeCastSessionStarted(
                eventTime = EventTime(
                    realtimeMs = Clock.DEFAULT.currentTimeMillis(),
                    currentPlaybackPositionMs = 0,
                ),
                sessionId = sessionId,
            ),
        )
    }
    /**
     * Emitted before chromeCastSessionStarted when the caller reports both stages.
     */
    fun chromeCastSessionStarting(sessionId: String?) {
        emitEvent(
            ChromeCastSessionStarting(
                eventTime = EventTime(
                    realtimeMs = Clock.DEFAULT.currentTimeMillis(),
                    currentPlaybackPositionMs = 0,
                ),
                sessionId = sessionId,
            ),
        )
    }
}
