/*
 * Wraps a media3 player (held by PlayerHolder, which also switches to a cast player) and publishes
 * player state, progress, subtitle cues, settings and analytics events as coroutine flows. attach
 * builds the player and media session, then runs a group of coroutines: two push settings and
 * player state into the player, two tick and record progress while playing, one forwards
 * analytics, and one retries not-yet-started items while casting. Cancelling attach tears all of
 * this down. Public commands mostly edit playerStateLocal or _settingsState and let those
 * collectors apply the change, although several also call the player directly. PlayerEventListener
 * turns player callbacks for tracks, timeline, errors, item transitions and playback state back
 * into the same flows.
 */
package se.norsazo.player

import android.app.PendingIntent
import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
import androidx.media3.common.Player.STATE_BUFFERING
import androidx.media3.common.Player.STATE_READY
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Clock
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.hls.SampleQueueMappingException
import androidx.media3.exoplayer.video.MediaCodecVideoDecoderException
import androidx.media3.session.MediaSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import se.norsazo.player.analytics.AnalyticsEmitter
import se.norsazo.player.analytics.AnalyticsProgressReport
import se.norsazo.player.analytics.AnalyticsReporter
import se.norsazo.player.client.NetworkErrorException
import se.norsazo.player.client.NotAvailableException
import se.norsazo.player.client.Video
import se.norsazo.player.client.retryMillis
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.PreviousOutcome
import se.norsazo.player.common.model.analytics.Event
import se.norsazo.player.common.model.state.AudioPreference
import se.norsazo.player.common.model.state.CurrentItemSettings
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressReport
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.state.SubtitleState
import se.norsazo.player.common.model.state.TextPreference
import se.norsazo.player.common.model.state.VideoDimension
import se.norsazo.player.common.model.state.VideoPreference
import se.norsazo.player.common.model.state.activeAudioTrack
import se.norsazo.player.common.model.state.activeTextTrack
import se.norsazo.player.common.model.state.activeVideoTrack
import se.norsazo.player.common.model.state.toSubtitles
import se.norsazo.player.common.model.state.updateCurrentMediaTrackId
import se.norsazo.player.common.model.state.updateTracksForItem
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.common.model.tracks.TrackMapper
import se.norsazo.player.common.model.tracks.determineBestMatchingTracks
import se.norsazo.player.common.model.tracks.getBestMatchingTextTrack
import se.norsazo.player.common.util.bitwiseIsMain
import se.norsazo.player.logging.PlayerLogger
import se.norsazo.player.service.ErrorHandler
import se.norsazo.player.service.FormatFilterService
import se.norsazo.player.service.VideoReferenceService
import se.norsazo.player.settings.CustomForwardingPlayer
import se.norsazo.player.settings.PlayerManagerSettings
import se.norsazo.player.settings.createApiClient
import se.norsazo.player.settings.createExoPlayer
import se.norsazo.player.settings.createMediaSourceFactory
import se.norsazo.player.settings.createReporter
import se.norsazo.player.settings.createVideoDimension
import se.norsazo.player.settings.cutDownQueueForCast
import se.norsazo.player.settings.getSettingsState
import se.norsazo.player.settings.mediaEqualsVideo
import se.norsazo.player.settings.updatePlayingState
import se.norsazo.player.settings.updateQueueItem
import se.norsazo.player.util.deviceName
import se.norsazo.player.util.toMediaItem
import se.norsazo.player.util.toUiMode
import kotlin.math.max

/**
 * Most state changes are compare-and-set updates on MutableStateFlow, whose update lambdas can run
 * more than once when writers race. Several lambdas here also call the player or the analytics
 * emitter, so a repeated run repeats those calls.
 */
@Suppress("TooManyFunctions")
open class PlayerManager(
    playerSettings: PlayerManagerSettings
) : BasePlayerManager(), MediaPlayer {
    /**
     * Locked with owner Unit for as long as attach runs. tryLock fails on a second attach, and
     * isLocked tells logErrorIfNotAttached whether a session is live. Nothing else in this class
     * is guarded by it.
     */
    private val attachedMutex = Mutex()
    /**
     * Converts the player's track groups, together with the current settings and the item's known
     * tracks, into AvailableTracks inside getCurrentTracks.
     */
    private val trackMapper = TrackMapper()
    /**
     * Every call to the active player in this class goes through use or useBlocking on this
     * holder. Its isCasting flag tells which player is active, and progress delays, error handling
     * and queue trimming all branch on that flag.
     */
    internal val playerHolder = PlayerHolder()

    /**
     * The main record of queue, current index, playing intent, error, shutter and dimensions.
     * Subclasses can write it. updatePlayerFromState reacts to every change, so editing this flow
     * is how most commands reach the player.
     */
    protected val playerStateLocal = MutableStateFlow<PlayerState>(PlayerState.Initial)
    override val playerState: StateFlow<PlayerState> = playerStateLocal.asStateFlow()

    /**
     * Changed by the progress ticker, by seeks and by resets. Whenever a duration is known, the
     * progress value stays between 0 and that duration.
     */
    private val _progressState = MutableStateFlow<ProgressState>(ProgressState.NoMedia)
    override val progressState: StateFlow<ProgressState> = _progressState.asStateFlow()

    /**
     * Replaced with the latest cue group each time the player reports cues.
     */
    private val _subtitleState = MutableStateFlow<SubtitleState>(SubtitleState.NoSubtitles)
    override val subtitleState: StateFlow<SubtitleState> = _subtitleState.asStateFlow()

    /**
     * Replay of 1 with DROP_OLDEST means emit never suspends the ticker. Ticks that pile up
     * collapse into the latest one, and a collector that subscribes late still receives the last
     * tick.
     */
    private val progressUpdateTriggers = MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Read while the player is being built and by many commands, such as progress delays, restart
     * threshold, reset-on-end and seek-to-default-on-resume.
     */
    protected var playerSettings: PlayerManagerSettings = playerSettings

    /**
     * Starts from the constructor settings. createPlayer later fills in device video dimensions
     * and UI mode, and only an Active value is ever changed.
     */
    private val _settingsState = MutableStateFlow<SettingsState>(value = getSettingsState(playerSettings))
    override val settingsState: StateFlow<SettingsState> = _settingsState.asStateFlow()

    /**
     * No replay, with an extra buffer of 10. tryEmit drops an event when the buffer is full, and
     * events emitted while nobody collects are lost.
     */
    private val _eventState = MutableSharedFlow<Event>(0, 10)
    override val eventState: SharedFlow<Event> = _eventState.asSharedFlow()

    /**
     * Built by createPlayer and released by releaseMediaSession. switchActivePlayer points it at
     * whichever player becomes active.
     */
    var mediaSession: MediaSession? = null

    /**
     * Set only in createPlayer, so play, load, playNext and the other commands that call it need
     * attach to have run first; otherwise the lateinit access throws.
     */
    internal lateinit var analyticsEmitter: AnalyticsEmitter

    /**
     * Reporting is turned off on detach and for the duration of resetToStart, so that clearing the
     * player is not reported as playback.
     */
    protected var analyticsReporter: AnalyticsReporter = createReporter(playerSettings)

    /**
     * Created in createPlayer. The not-started retry loop while casting also uses it to fetch
     * video references.
     */
    protected lateinit var videoReferenceService: VideoReferenceService

    /**
     * Starts from a new mutable copy of the configured codec blacklist. The same instance is
     * handed to ErrorHandler, VideoReferenceService and createExoPlayer, so compatibility-mode
     * changes made here affect all of them.
     */
    private val formatFilterService = FormatFilterService(playerSettings.playbackParameters.blacklistCodecs.toMutableSet())

    /**
     * Set in createPlayer and used by the listener to turn each kind of playback error into a new
     * player state.
     */
    private lateinit var errorHandler: ErrorHandler
    /**
     * Stays null until createPlayer runs, so every logger?.log call made before the first attach
     * does nothing. That includes the not-attached warning itself.
     */
    private var logger: PlayerLogger? = null

    /**
     * A single instance is added to the ExoPlayer in createPlayer and removed when attach ends.
     */
    protected val playerEventListener: Player.Listener = PlayerEventListener(this)

    /**
     * Suspends until the caller's scope is cancelled. The player is built before onAttached runs,
     * so mediaSession is already set inside that callback. Every collector is launched inside this
     * coroutineScope, so cancelling attach cancels them too while the finally block tears the
     * player down.
     */
    override suspend fun attach(
        context: Context,
        notificationTapIntent: PendingIntent?,
        onAttached: () -> Unit,
        onDetached: () -> Unit
    ) {
        // tryLock returns false when another attach already holds the mutex, and check then throws
        // IllegalStateException with this message before anything is created.
        check(attachedMutex.tryLock(Unit)) { "already attached" }
        createPlayer(context, notificationTapIntent)

        coroutineScope {
            // onAttached is called before any collector starts, so state written in it is picked
            // up by the collectors when they subscribe.
            onAttached()

            launch {
                eventsFromPlayer()
            }

            launch {
                progressForAnalytics()
            }

            launch {
                updatePlayerFromSettingsState()
            }

            launch {
                retryForNotStartedWhenCasting()
            }

            launch {
                updatePlayerFromState()
            }

            launch {
                // The consumer and the ticker below are launched separately. The replay of 1 on
                // progressUpdateTriggers means a tick emitted before this collector subscribes is
                // not lost.
                updateProgressFromTriggers()
            }

            launch {
                triggerProgressUpdatesWhilePlaying()
            }

            // This runs when the attach scope is cancelled. Reporting is switched off before the
            // listener is removed and the player destroyed, and onDetached runs before the unlock.
            try {
                logger?.log("attached: ${context.javaClass.simpleName}")
                // Suspends forever; only cancellation of the attach scope gets past this point
                // into the finally block.
                awaitCancellation()
            } finally {
                logger?.log("detaching: ${context.javaClass.simpleName}")
                analyticsReporter.enableReporting(false)
                playerHolder.useBlocking { player -> player.removeListener(playerEventListener) }
                // destroy resets the progress and player state, clears the holder and releases the
                // media session. The listener has already been removed, so the teardown does not
                // feed callbacks back into state.
                destroy()

                onDetached()
                // Unlocking comes after onDetached, so a new attach started from inside onDetached
                // would still fail the check above.
                attachedMutex.unlock(Unit)
                logger?.log("detached: ${context.javaClass.simpleName}")
            }
        }
    }

    /**
     * Sets an Active state to paused with its error cleared, then rebuilds progress from the
     * updated state. For example, WithMedia(42_000, 600_000, 30_000) becomes WithMedia(0, 600_000,
     * 0): the known duration is kept and only falls back to the item's duration when progress has
     * none. An Initial state gives NoMedia.
     */
    private fun resetProgressState() {
        val updatedState = playerStateLocal.updateAndGet {
            when (it) {
                PlayerState.Initial -> it
                is PlayerState.Active -> it.copy(playback = Playback.Paused, error = null)
            }
        }

        _progressState.update {
            when (updatedState) {
                PlayerState.Initial -> ProgressState.NoMedia
                is PlayerState.Active -> {
                    val duration = updatedState.currentMedia.durationMilliseconds()
                    ProgressState.WithMedia(0L, it.durationMillis ?: duration, 0L)
                }
            }
        }
    }

    /**
     * Every progress value other than NoMedia becomes an analytics report. distinctUntilChanged
     * keeps identical reports from reaching the reporter, so a paused player is not reported again
     * and again.
     */
    private suspend fun progressForAnalytics() {
        _progressState.filterNot { it is ProgressState.NoMedia }
            .map { it.toAnalyticsReport() }
            .distinctUntilChanged()
            .collect { analyticsReporter.reportDuration(it) }
    }

    /**
     * The current media item is read when the report is built, so a report emitted just after an
     * item change carries the new item.
     */
    private fun ProgressState.toAnalyticsReport() =
        AnalyticsProgressReport(progressMillis, durationMillis, playerStateLocal.value.currentMediaItem())

    /**
     * The reporter drains the emitter's event channel. It pulls the duration and tracks on demand
     * and hands each event to the last lambda, which may flip subtitles for HLS on TV before the
     * event is published.
     */
    private suspend fun eventsFromPlayer() {
        analyticsReporter.report(
            analyticsEmitter.eventChannel,
            // An unknown player duration (C.TIME_UNSET) would fail every event's position check, so
            // the item's own duration stands in for it.
            { playerHolder.useBlocking { player -> getCurrentMediaDuration(player) } ?: 0L },
            { playerState.value.currentMediaItemTracks() },
            { event ->
                toggleSubtitlesForHls(event)
                // tryEmit keeps the reporter from suspending here; an event is dropped when the
                // buffer of 10 is full.
                _eventState.tryEmit(event)
            }
        )
    }

    /**
     * collectLatest cancels the application of one settings value when a newer one arrives, even
     * while playerHolder.use is still waiting. Only Active settings reach the player, and both the
     * playback and the analytics parts are applied each time.
     */
    private suspend fun updatePlayerFromSettingsState() {
        _settingsState.collectLatest { settings ->
            playerHolder.use { player ->
                if (settings is SettingsState.Active) {
                    handlePlaybackSettings(player, settings)
                    handleAnalyticsSettings(player, settings)
                }
            }
        }
    }

    private suspend fun retryForNotStartedWhenCasting() {
        // The casting check is made on each state, not once at subscription. collectLatest cancels
        // the retry loop as soon as the pending flag changes. Only an Active state that is pending
        // is a candidate.
        playerState
            .filter { playerHolder.isCasting }
            .map { (it as? PlayerState.Active)?.inPendingState == true }
            .distinctUntilChanged()
            .collectLatest { foundCandidate ->
                // Keeps fetching the video reference while the candidate condition holds,
                // until the fetched video is past its deadline.
                while (foundCandidate) {
                    // Read fresh on each pass, so the video fetched always belongs to whatever
                    // item is current when that pass starts.
                    val item = playerStateLocal.value.currentMediaItem()
                    // getVideo blocks on the network, so it runs off the main thread.
                    val video = withContext(Dispatchers.IO) { videoReferenceService.getVideo(item.svtId) }?.also {
                        // Merges the fetched video into state. When the video reports it has
                        // started live, the queue is also reloaded into the player.
                        playerHolder.useBlocking { player -> updateNotStartedVideo(player, item, it) }
                    }
                    // A failed fetch (null) counts as not past the deadline, so the loop keeps
                    // retrying after the wait.
                    val retryWaitWillInvalidateVideoRef = video?.isPastDeadline() ?: false

                    if (retryWaitWillInvalidateVideoRef) {
                        break
                    }

                    // retryMillis is called on a possibly null video, so its extension decides the
                    // wait even when the fetch returned nothing.
                    delay(video.retryMillis())
                }
            }
    }

    /**
     * Replaces the queue entry whose svtId matches, in a copy of the queue, and merges the video
     * into the playing state. When the video has started live, the new queue is loaded at the
     * current index with no start position, so a live item jumps to its default position. The
     * updated state is returned.
     */
    private fun updateNotStartedVideo(player: Player, currentMedia: MediaTrack, video: Video): PlayerState {
        return playerStateLocal.updateAndGet { state ->
            when (state) {
                PlayerState.Initial -> state
                is PlayerState.Active -> {
                    val newState = updatePlayingState(
                        state,
                        video,
                        updateQueueItem(state.queue.toMutableList(), currentMedia.svtId, video)
                    )

                    if (video.hasStartedLive()) {
                        handleQueue(player, newState.currentMediaIndex, newState.queue)
                    }

                    newState
                }
            }
        }
    }

    /**
     * Building order matters: the logger comes first, then the error handler, because the
     * analytics emitter needs it. The video reference service and the media source factory read
     * state lazily through lambdas, so they can be built before any media is set. The ExoPlayer is
     * created after them and handed to the holder, and the media session is built last.
     */
    @Suppress("MagicNumber")
    override fun createPlayer(context: Context, notificationTapIntent: PendingIntent?) {
        val logger = PlayerLogger(playerSettings.analyticsSettings?.clientLogger)
        this.logger = logger
        errorHandler = ErrorHandler(formatFilterService, logger)
        // The same collector is handed to both the emitter and the ExoPlayer, so the emitter sees
        // the player's analytics events.
        val analyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
        analyticsEmitter = AnalyticsEmitter(analyticsCollector, errorHandler).apply {
            // The emitter gets suppliers for end progress, player state and settings, and reads
            // them when it needs them, not once at attach time.
            attach(
                // The end progress, like the progress state, stays within the duration: an ended
                // player may report a position a few milliseconds past it.
                { playerHolder.useBlocking { it.currentPosition.coerceAtMost(getCurrentMediaDuration(it)) } ?: 0L },
                { playerStateLocal.value },
                { settingsState.value }
            )
        }

        val apiClient = createApiClient(playerSettings.playbackParameters.apiEnvironment,
            playerSettings.playbackParameters.videoApiUserAgent)

        // Device audio formats are probed before the filter is handed to VideoReferenceService and
        // to the ExoPlayer below.
        formatFilterService.setSupportedAudioFormats(context)

        videoReferenceService = VideoReferenceService(
            deviceName(context),
            apiClient,
            playerSettings.playbackParameters.vodManifestPriorityList,
            playerSettings.playbackParameters.liveManifestPriorityList,
            formatFilterService,
            playerSettings.playbackParameters.dittoEnvironment
        ) { id, video ->
            playerStateLocal.update { state ->
                val activeState = state as? PlayerState.Active ?: return@update state

                // Runs for each video fetched for an svtId. When that id is the current item and
                // the fetched video differs from the item's media, the emitter gets the updated
                // item. The queue entry is replaced and the playing state merged in either case.
                val currentMediaItem = activeState.currentMediaItem()
                val updatedQueue = updateQueueItem(activeState.queue.toMutableList(), id, video)
                // A queue without the id leaves updatedSelectedMediaItem null, and then no
                // media-updated event is sent.
                val updatedSelectedMediaItem = updatedQueue.find { it.svtId == id }

                if (updatedSelectedMediaItem != null && currentMediaItem.svtId == updatedSelectedMediaItem.svtId) {
                    if (!mediaEqualsVideo(currentMediaItem, video)) {
                        analyticsEmitter.onMediaUpdated(updatedSelectedMediaItem)
                    }
                }

                updatePlayingState(activeState, video, updatedQueue)
            }
        }

        // The lambda is called for each media source created. It reads the current item's mime
        // type and the settings of that moment, not those in force when createPlayer ran.
        val mediaSourceFactory = createMediaSourceFactory(videoReferenceService, apiClient) {
            val currentItem = playerStateLocal.value.currentMediaItem()
            val currentVideoState = _settingsState.value

            CurrentItemSettings(currentItem.mimeType, currentVideoState)
        }

        // The logger is added as an analytics listener, and playerEventListener feeds player
        // callbacks back into this manager.
        val withListener = createExoPlayer(context, formatFilterService, playerSettings, analyticsCollector, mediaSourceFactory).apply {
            addAnalyticsListener(logger)
            addListener(playerEventListener)
        }

        playerHolder.apply {
            setExoPlayer(withListener)
            // Starts on the local player; switchActivePlayer changes that when casting begins or
            // ends.
            activatePlayer(false)
        }

        // Sets the configured initial speed and repeat mode. After this, speed is driven by
        // settingsState through handlePlaybackSettings.
        playerHolder.useBlocking {
            it.playbackParameters = PlaybackParameters(playerSettings.playbackParameters.playbackSpeed)
            it.repeatMode = playerSettings.playbackParameters.repeatMode
        }

        // Device video dimensions and UI mode go into settings here. The settings collector then
        // applies them to the player once it subscribes, because a StateFlow hands its latest
        // value to new collectors.
        _settingsState.update {
            when (it) {
                SettingsState.Initial -> it
                is SettingsState.Active -> it.copy(videoDimensions = createVideoDimension(context), uiMode = toUiMode(context))
            }
        }

        // Releases any session left from an earlier createPlayer, so only one session exists after
        // the new one is built.
        releaseMediaSession()

        // The session controls this wrapper around the ExoPlayer, not the ExoPlayer itself, and
        // the wrapper is given this manager.
        val customPlayer = CustomForwardingPlayer(withListener, this)
        mediaSession = MediaSession.Builder(context, customPlayer)
            .setId(playerSettings.playbackParameters.mediaSessionId)
            .apply {
                if (notificationTapIntent != null) {
                    setSessionActivity(notificationTapIntent)
                }
            }.build()
    }

    /**
     * Releases the player the session currently holds (the run receiver's player, not the holder's
     * lambda argument), then the session itself, and clears the field so that a second call does
     * nothing.
     */
    private fun releaseMediaSession() {
        mediaSession?.run {
            playerHolder.useBlocking { player.release() }
            release()
            mediaSession = null
        }
    }

    /**
     * Applies speed, volume, autoPlay, bitrate cap and maximum video size to the player. The
     * ExoPlayer-only parts are skipped when the active player is not an ExoPlayer. The
     * compatibility-mode flag is passed to the format filter in every case.
     */
    override fun handlePlaybackSettings(player: Player, state: SettingsState.Active) {
        player.apply {
            playbackParameters = PlaybackParameters(state.playbackSpeed)
            // Muting keeps the stored volume, so unmuting restores it.
            volume = if (state.muted) 0f else state.volume

            (player as? ExoPlayer)?.apply {
                // With autoPlay off the player pauses at the end of each item, and
                // onPlayWhenReadyChanged then copies that pause into state through the end-of-item
                // reason.
                setPauseAtEndOfMediaItems(!state.autoPlay)
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setMaxVideoBitrate(state.maxBitrate)
                    .setMaxVideoSize(state.videoDimensions.width, state.videoDimensions.height)
                    .build()
            }

            // Passes the compatibility-mode setting to the format filter.
            formatFilterService.compatibilityMode(state.compatibilityMode)
        }
    }

    /**
     * Turns the tracks marked as selected in state into player preferences. Selection is by role
     * flags and language, not by track id, so the player picks among the tracks that share both. A
     * null selection leaves that type's preferences as they were.
     */
    override fun handleTrackSelection(player: Player, state: PlayerState.Active) {
        val preferredText = state.currentMediaItem().tracks.selectedTextTrack()
        val audioTrack = state.currentMediaItem().tracks.selectedAudioTrack()
        val videoTrack = state.currentMediaItem().tracks.selectedVideoTrack()

        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .apply {
                videoTrack?.let { track ->
                    setPreferredVideoRoleFlags(track.roleFlags)
                }
                preferredText?.let {
                    setPreferredTextRoleFlags(it.roleFlags)
                    setPreferredTextLanguage(it.languageCode)
                    // The text type is disabled only for the subtitles-off track. Selecting any
                    // other subtitle enables it again.
                    setTrackTypeDisabled(C.TRACK_TYPE_TEXT, it.id == Track.SubtitleTrack.subtitleOff.id)
                }
                audioTrack?.let { track ->
                    setPreferredAudioLanguage(track.languageCode)
                    setPreferredAudioRoleFlags(track.roleFlags)
                }
            }.build()
    }

    override fun isCurrentMediaLive(player: Player): Boolean = player.isCurrentMediaItemLive

    /**
     * Takes the larger of the item's own duration and the current timeline window. For example, an
     * item of 3_600_000 ms and a window of 1_800_000 ms gives 3_600_000. A window whose duration
     * is C.TIME_UNSET, a very large negative number, also falls back to the item's value.
     */
    override fun getLiveDuration(player: Player): Long {
        val mediaItem = playerState.value.currentMediaItem()
        return if (!player.currentTimeline.isEmpty) {
            val window = player.currentTimeline.getWindow(player.currentMediaItemIndex, Timeline.Window())
            max(mediaItem.durationMilliseconds(), window.durationMs)
        } else {
            mediaItem.durationMilliseconds()
        }
    }

    /**
     * The window's default position is used as the live edge. With no timeline yet, the edge is 0.
     */
    override fun getLiveEdgePosition(player: Player): Long {
        return if (!player.currentTimeline.isEmpty) {
            player.currentTimeline.getWindow(player.currentMediaItemIndex, Timeline.Window()).defaultPositionMs
        } else {
            0L
        }
    }

    /**
     * Reads the player's own tracks when it offers COMMAND_GET_TRACKS. Otherwise it uses the
     * tracks passed in, and when those are null the mapper gets null groups.
     */
    override fun getCurrentTracks(player: Player, tracks: Tracks?): AvailableTracks {
        val currentItemTracks = playerState.value.currentMediaItemTracks()
        val currentSettingsState = settingsState.value

        return if (player.availableCommands.containsAny(Player.COMMAND_GET_TRACKS)) {
            trackMapper.getCurrentTracks(player.currentTracks.groups, currentSettingsState, currentItemTracks)
        } else {
            trackMapper.getCurrentTracks(tracks?.groups, currentSettingsState, currentItemTracks)
        }
    }

    override fun getCurrentMediaIndex(player: Player): Int = player.currentMediaItemIndex

    /**
     * The exit report is sent before resetProgressState, so it carries the last known progress
     * rather than 0. After that the holder is cleared and the session released.
     */
    override fun destroy() {
        if (playerSettings.analyticsSettings?.sendExitEventOnDestroy == true) {
            analyticsReporter.exited(_progressState.value.progressMillis())
        }
        resetProgressState()
        playerHolder.clear()

        releaseMediaSession()
    }

    /**
     * Sends an exit report with the current progress without touching the player or state.
     */
    fun reportExit() {
        analyticsReporter.exited(progressState.value.progressMillis())
    }

    /**
     * Setting Initial first means resetProgressState then yields NoMedia, so progress and player
     * state are emptied together.
     */
    override fun reset() {
        logErrorIfNotAttached()

        playerStateLocal.update { PlayerState.Initial }
        resetProgressState()
    }

    /**
     * Passes Active settings on to the analytics reporter.
     */
    override fun handleAnalyticsSettings(player: Player, state: SettingsState.Active) {
        analyticsReporter.updateSettings(state)
    }

    private suspend fun updatePlayerFromState(): Nothing {
        // Emits (previous, current) pairs that trail the player state by 1 update.
        val initialState = playerState.value
        // StateFlow hands over its current value on subscription, which gives the pair (initial,
        // initial) again. distinctUntilChanged then drops it, so that initial state is applied
        // only once.
        playerState
            .runningFold(initial = Pair(initialState, initialState)) { statePair, new ->
                statePair.copy(first = statePair.second, second = new)
            }
            .distinctUntilChanged()
            .collectLatest { (_, state) ->
                playerHolder.use { player ->
                    if (state is PlayerState.Active) {
                        handleTrackSelection(player, state)
                    }
                    handlePause(player, state)
                    handleResume(player, state)
                }
            }
        // A StateFlow collection does not complete on its own; this line only gives the function
        // its Nothing type.
        error("collection should never end")
    }

    /**
     * Emits a progress tick after each delay while the state says playing. When isPlaying turns
     * false, collectLatest cancels the loop and the early return leaves it idle until playing
     * starts again.
     */
    private suspend fun triggerProgressUpdatesWhilePlaying(): Nothing {
        playerState
            .map { it.isPlaying }
            .distinctUntilChanged()
            .collectLatest { isPlaying ->
                if (!isPlaying) {
                    return@collectLatest
                }

                while (true) {
                    // The cast delay is chosen again on every pass, so switching players mid-play
                    // takes effect after the current wait.
                    val delayMillis = if (playerHolder.isCasting) {
                        playerSettings.playbackParameters.progressUpdateDelayChromecastMillis
                    } else {
                        playerSettings.playbackParameters.progressUpdateDelayMillis
                    }
                    delay(delayMillis)
                    progressUpdateTriggers.emit(Unit)
                }
            }
        error("collection should never end")
    }

    /**
     * Each tick reads the player once. An Invalid report, or a null result from useBlocking,
     * leaves the previous progress in place.
     */
    private suspend fun updateProgressFromTriggers(): Nothing {
        progressUpdateTriggers.collect {
            val report = playerHolder.useBlocking { player -> player.reportProgress() }
            if (report is ProgressReport.Valid) {
                _progressState.value = report.progressState
            }
        }
    }

    /**
     * An unknown or non-positive duration gives NoMedia when the player is idle, and Invalid
     * otherwise, so the last value is kept. A known duration clamps the position; for example,
     * position 10_030 with duration 10_000 reports 10_000. The live edge is only filled in for
     * live items.
     */
    private fun Player.reportProgress(): ProgressReport {
        val progress = currentPosition
        val duration = getCurrentMediaDuration(this)
        val buffered = bufferedPosition

        val isLive = playerStateLocal.value.currentMediaItem().isMediaLive()
        val liveEdge = if (isLive) getLiveEdgePosition(this) else null

        return if (duration == C.TIME_UNSET || duration <= 0) {
            if (this.playbackState == Player.STATE_IDLE) {
                ProgressReport.Valid(ProgressState.NoMedia)
            } else {
                ProgressReport.Invalid
            }
        } else {
            ProgressReport.Valid(
                ProgressState.WithMedia(
                    progress.coerceIn(0..duration),
                    duration,
                    buffered,
                    liveEdge
                )
            )
        }
    }

    /**
     * Stops the old player, activates the new one, and loads the queue there at the last known
     * progress, trimming the queue for cast and remapping the index. The media session is moved to
     * the new player. Local playback ends up paused, while casting keeps the earlier playing
     * intent.
     */
    @Suppress("NestedBlockDepth")
    protected fun switchActivePlayer(
        isCasting: Boolean,
        onPlayerReady: ((player: Player) -> Unit)? = null
    ) {
        playerHolder.useBlocking {
            // Progress is read before stop(), while it still reflects the old player.
            val lastProgress = _progressState.value.progressMillis()
            it.stop()
            val newPlayer = playerHolder.activatePlayer(isCasting)

            playerStateLocal.updateAndGet { state ->
                when (state) {
                    PlayerState.Initial -> state
                    is PlayerState.Active -> {
                        var currentMediaIndex = state.currentMediaIndex
                        val updatedQueue = if (isCasting) {
                            cutDownQueueForCast(state.currentMediaIndex, state.queue).also { newQueue ->
                                currentMediaIndex = newQueue.indexOf(state.queue[currentMediaIndex])
                            }
                        } else {
                            state.queue
                        }
                        // When activatePlayer yields no player, nothing is loaded and the session
                        // is not moved, but state is still updated with the new queue and casting
                        // flag.
                        newPlayer?.let { readyPlayer ->
                            onPlayerReady?.invoke(readyPlayer)

                            handleQueue(readyPlayer, currentMediaIndex, updatedQueue, lastProgress)
                            mediaSession?.setPlayer(readyPlayer)
                        }
                        state.copy(
                            playback = if (isCasting) state.playback else Playback.Paused,
                            queue = updatedQueue,
                            currentMediaIndex = currentMediaIndex,
                            isCasting = isCasting
                        )
                    }
                }
            }
        }
    }

    protected fun getCurrentMediaDuration(player: Player): Long {
        // Falls back to the duration of the current media item when the player has none.
        fun fallbackTime(): Long {
            return if (C.TIME_UNSET != player.duration) {
                player.duration
            } else {
                playerState.value.currentMediaItem().durationMilliseconds()
            }
        }

        // Live items take the larger of item and window duration. Others use the player's
        // duration, falling back to the item's when the player has none.
        return if (playerStateLocal.value.currentMediaItem().isMediaLive()) {
            getLiveDuration(player)
        } else {
            fallbackTime()
        }
    }

    /**
     * Runs for every collected state whose intent is not playing. Only when the player has also
     * reached STATE_ENDED does it report the finished queue and, if configured, reset to the
     * start.
     */
    private fun handlePause(player: Player, state: PlayerState) {
        if (!state.isPlaying) {
            player.pause()
            val isEnded = player.playbackState == Player.STATE_ENDED
            if (isEnded) {
                analyticsEmitter.onQueueFinished(playerStateLocal.value, progressState.value)
                if (playerSettings.playbackParameters.shouldResetOnEnd) {
                    resetToStart()
                }
            }
        }
    }

    /**
     * Sends an exit report first. Reporting is then switched off while items are cleared and
     * progress is zeroed, and switched back on before the restart event for the current item.
     */
    fun resetToStart() {
        analyticsReporter.exited(progressState.value.progressMillis())
        analyticsReporter.enableReporting(false)

        playerHolder.useBlocking { it.clearMediaItems() }

        playerStateLocal.update {
            when (it) {
                PlayerState.Initial -> it
                is PlayerState.Active -> it.copy(playback = Playback.Paused)
            }
        }

        resetProgressState()
        analyticsReporter.enableReporting(true)

        analyticsEmitter.onRestartMedia(false, playerStateLocal.value.currentMediaItem())
    }

    /**
     * Empties the player's items but leaves player and progress state as they are.
     */
    fun clearMediaItems() {
        playerHolder.useBlocking { it.clearMediaItems() }
    }

    /**
     * Called for each playing state. In media3, prepare does nothing unless the player is idle, so
     * calling it on every state is harmless and lets a player in error recover.
     */
    private fun handleResume(player: Player, state: PlayerState) {
        if (state.isPlaying) {
            player.run {
                prepare()
                play()
            }
        }
    }

    override fun resume() {
        logErrorIfNotAttached()
        logger?.log("resume")
        playerStateLocal.update {
            when (it) {
                PlayerState.Initial -> it
                is PlayerState.Active -> {
                    // Channels always jump to the live default position on resume. Other live
                    // items only do so when seekToDefaultPositionOnResume is set.
                    if (it.currentMediaItem().isChannel() ||
                        (
                            playerSettings.playbackParameters.seekToDefaultPositionOnResume &&
                                it.currentMediaItem().isMediaLive()
                            )
                    ) {
                        playerHolder.useBlocking { player -> player.seekToDefaultPosition() }
                    }
                    // Only the intent changes here; updatePlayerFromState then calls prepare and
                    // play.
                    it.copy(playback = Playback.Playing)
                }
            }
        }
    }

    override fun pause() {
        logErrorIfNotAttached()
        logger?.log("pause")
        playerStateLocal.update {
            when (it) {
                PlayerState.Initial -> it
                is PlayerState.Active -> it.copy(playback = Playback.Paused)
            }
        }
    }

    override fun stop() {
        logErrorIfNotAttached()
        logger?.log("stop")
        // The exit report uses the progress from before the stop; reset inside the block then
        // returns to Initial and NoMedia.
        analyticsReporter.exited(progressState.value.progressMillis())
        playerHolder.useBlocking {
            it.stop()
            it.clearMediaItems()
            reset()
        }
    }

    override fun togglePlayback() {
        logErrorIfNotAttached()
        logger?.log("togglePlayback")
        // Decides from state, not from the player, so a pending playing intent counts as playing.
        if (playerStateLocal.value.isPlaying) {
            pause()
        } else {
            resume()
        }
    }

    override fun retry() {
        logErrorIfNotAttached()
        logger?.log("retry")
        // The error is cleared and the current queue loaded again from the last position, and
        // playing resumes once the player is prepared.
        val progress = _progressState.value.progressMillis()
        // An Initial state is left alone, so retry only acts on an active queue.
        playerStateLocal.update {
            when (it) {
                PlayerState.Initial -> it
                is PlayerState.Active -> it.copy(playback = Playback.Playing, error = null).also { active ->
                    playerHolder.useBlocking { player ->
                        handleQueue(player, active.currentMediaIndex, active.queue, progress)
                        // After a playback error the media3 player is idle, so prepare is needed
                        // before it plays again.
                        player.prepare()
                    }
                }
            }
        }
    }

    /**
     * Loads the whole queue at the given index. C.TIME_UNSET lets the player choose the item's
     * default position. A live item loaded without an explicit position is also moved to its
     * default position. An index outside the queue skips that seek.
     */
    private fun handleQueue(player: Player, index: Int, queue: List<MediaTrack>, startPositionMs: Long = C.TIME_UNSET) {
        val mediaItems = queue.map { it.toMediaItem() }
        player.setMediaItems(mediaItems, index, startPositionMs)
        if (queue.getOrNull(index)?.isMediaLive() == true && startPositionMs == C.TIME_UNSET) {
            player.seekToDefaultPosition()
        }
    }

    override fun play(index: Int, queue: List<MediaTrack>, startPositionMs: Long?, playbackInitiatedTimestamp: Long?) {
        logErrorIfNotAttached()
        // An index outside the queue only logs an error and changes nothing.
        if (index in queue.indices) {
            logger?.log("play: svtId: ${queue[index].svtId}")
            // reset first, so the new Active state replaces Initial and progress starts at
            // NoMedia.
            reset()
            analyticsEmitter.playbackInitiated(playbackInitiatedTimestamp)
            var updatedIndex = index
            // When casting, the queue is trimmed around the chosen item, and the index becomes
            // that item's position in the trimmed queue.
            val updatedQueue = playerHolder.isCasting.takeIf { casting -> casting }?.let {
                cutDownQueueForCast(index, queue).also { newQueue ->
                    updatedIndex = newQueue.indexOf(queue[index])
                }
            } ?: queue

            playerStateLocal.update {
                val active = PlayerState.Active(
                    playback = Playback.Playing,
                    queue = updatedQueue,
                    currentMediaIndex = updatedIndex,
                    error = it.error,
                    videoDimension = it.videoDimension,
                    closeShutter = true
                )

                // A given start is passed on plus 1 ms, for example 30_000 becomes 30_001. No
                // start gives C.TIME_UNSET, so handleQueue moves a live item to its default
                // position.
                val position = startPositionMs?.let { start -> start + 1L } ?: C.TIME_UNSET
                playerHolder.useBlocking { player ->
                    handleQueue(player, updatedIndex, updatedQueue, position)
                    player.prepare()
                }
                // The player is loaded inside the update lambda, and the new Active state is
                // returned as the flow's value.
                active
            }
        } else {
            logger?.logError("play: Cannot play index $index in queue of size ${queue.size}")
        }
    }

    override fun load(index: Int, queue: List<MediaTrack>, startPositionMs: Long?, playbackInitiatedTimestamp: Long?) {
        logErrorIfNotAttached()
        // Unlike play, this does not reset first, does not trim the queue for cast, and leaves the
        // closeShutter flag at its default.
        if (index in queue.indices) {
            analyticsEmitter.playbackInitiated(playbackInitiatedTimestamp)
            playerStateLocal.update {
                val active = PlayerState.Active(
                    playback = Playback.Paused,
                    queue = queue,
                    currentMediaIndex = index,
                    error = it.error,
                    videoDimension = it.videoDimension
                )

                // With no start position this uses 0, not C.TIME_UNSET. A live item therefore
                // starts at position 1... no: at 0, because handleQueue only seeks to the default
                // position when given C.TIME_UNSET.
                val position = startPositionMs?.let { start -> start + 1L } ?: 0L
                playerHolder.useBlocking { player ->
                    handleQueue(
                        player = player,
                        index = index,
                        queue = queue,
                        startPositionMs = position
                    )
                    player.prepare()
                }
                active
            }
        } else {
            logger?.logError("play: Cannot play index $index in queue of size ${queue.size}")
        }
    }

    override fun playNext() {
        logErrorIfNotAttached()
        logger?.log("playNext")
        playerHolder.useBlocking {
            // The state index is moved first. The player is then told to seek to its next item,
            // and onMediaItemTransition keeps the state index for seek transitions.
            playAtIndex { state -> state.currentMediaIndex + 1 }
            it.seekToNextMediaItem()
        }
        // Progress shows 0 at once, without waiting for the next tick.
        _progressState.update {
            when (it) {
                ProgressState.NoMedia -> it
                is ProgressState.WithMedia -> it.copy(0L)
            }
        }
    }

    override fun playPrevious() {
        logErrorIfNotAttached()
        logger?.log("playPrevious")
        playerHolder.useBlocking {
            // As with playNext, the state index is set here; an index that would go below 0 is
            // logged and leaves state as it was.
            playAtIndex { state -> state.currentMediaIndex - 1 }
            it.seekToPreviousMediaItem()
        }
        _progressState.update {
            when (it) {
                ProgressState.NoMedia -> it
                is ProgressState.WithMedia -> it.copy(0L)
            }
        }
    }

    /**
     * For example, with a threshold of 3_000: progress 10_000 while playing seeks to 0 and returns
     * SCRUB_TO_START. Progress 2_000 at index 2 skips back. At index 0 it always scrubs. Paused at
     * 10_000 on index 2 skips back, because restarting also needs the playing intent.
     */
    override fun playPreviousOrRestart(): PreviousOutcome {
        logErrorIfNotAttached()
        logger?.log("playPreviousOrRestart")
        val progress = progressState.value.progressMillis ?: 0L
        val restartThreshold = playerSettings.playbackParameters.restartMediaThresholdMillis

        val shouldSeekToStart = progress > restartThreshold && playerState.value.isPlaying
        val shouldSeekInternal = playerState.value.currentMediaIndex == 0 || shouldSeekToStart

        return if (shouldSeekInternal) {
            playerHolder.useBlocking { it.seekTo(0L) }
            PreviousOutcome.SCRUB_TO_START
        } else {
            playPrevious()
            PreviousOutcome.SKIP_BACK
        }
    }

    /**
     * playbackInitiated is reported before the index is checked, so it also fires for an index
     * that is then rejected. An Initial state is returned unchanged.
     */
    private fun playAtIndex(indexSelector: (PlayerState.Active) -> Int): PlayerState {
        analyticsEmitter.playbackInitiated()

        return playerStateLocal.updateAndGet {
            when (it) {
                PlayerState.Initial -> it
                is PlayerState.Active -> {
                    val newIndex = indexSelector(it)
                    if (newIndex in it.queue.indices) {
                        it.copy(currentMediaIndex = newIndex)
                    } else {
                        logger?.logError("playAtIndex: Cannot play index $newIndex in queue of size ${it.queue.size}")
                        it
                    }
                }
            }
        }
    }

    /**
     * The target is bounded by the live edge and the duration, and progress is updated at once
     * rather than at the next tick. For example, a target of 700_000 with a duration of 600_000
     * gives 600_000.
     */
    override fun seekTo(targetMillis: Long) {
        logErrorIfNotAttached()
        logger?.log("seekTo: $targetMillis")
        playerHolder.useBlocking {
            val duration = getCurrentMediaDuration(it)
            val boundedMillis = getSeekMillis(it, targetMillis, duration)

            it.seekTo(boundedMillis)

            _progressState.updateAndGet { state ->
                when (state) {
                    ProgressState.NoMedia -> state
                    is ProgressState.WithMedia -> state.copy(boundedMillis, duration)
                }
            }
        }
    }

    override fun seekBack() {
        logErrorIfNotAttached()
        logger?.log("seekBack")
        playerHolder.useBlocking {
            val duration = getCurrentMediaDuration(it)
            // Counts from the progress state rather than the player position. For example,
            // progress 8_000 with an increment of 10_000 gives -2_000, which is bounded to 0.
            val newMillis = progressState.value.progressMillis() - _settingsState.value.seekBackwardIncrement
            val boundedMillis = getSeekMillis(it, newMillis, duration)

            it.seekTo(boundedMillis)

            _progressState.updateAndGet { state ->
                when (state) {
                    ProgressState.NoMedia -> state
                    is ProgressState.WithMedia -> state.copy(boundedMillis, duration)
                }
            }
        }
    }

    /**
     * Does nothing for a zero duration or within 5_000 ms of the end, and never targets past
     * duration minus 5_000. With a duration of 600_000: progress 596_000 returns early; progress
     * 590_000 plus 10_000 is not below 595_000, so the seek goes to 595_000.
     */
    override fun seekForward() {
        logErrorIfNotAttached()
        logger?.log("seekForward")
        playerHolder.useBlocking {
            val duration = getCurrentMediaDuration(it)

            if (duration == 0L) {
                return@useBlocking
            }

            val progress = progressState.value.progressMillis()

            if (progress >= (duration - SKIPPING_END_THRESHOLD_MILLIS)) {
                return@useBlocking
            }

            val forwardMillis = _settingsState.value.seekForwardIncrement
            val newMillis = progress + forwardMillis
            val skipProgressTime = if (newMillis < duration.minus(SKIPPING_END_THRESHOLD_MILLIS)) {
                newMillis
            } else {
                duration - SKIPPING_END_THRESHOLD_MILLIS
            }
            val boundedMillis = getSeekMillis(player = it, targetMillis = skipProgressTime, durationMillis = duration)

            it.seekTo(boundedMillis)

            _progressState.update { state ->
                when (state) {
                    ProgressState.NoMedia -> state
                    is ProgressState.WithMedia -> state.copy(boundedMillis, duration)
                }
            }
        }
    }

    /**
     * For live items, a target past the live edge snaps to the edge; the result is then bounded to
     * [0, duration]. For example, edge 1_750_000 with target 1_800_000 gives 1_750_000. coerceIn
     * requires a duration of 0 or more.
     */
    private fun getSeekMillis(player: Player, targetMillis: Long, durationMillis: Long): Long {
        val inLiveEdgeSeek = isCurrentMediaLive(player) && targetMillis > getLiveEdgePosition(player)

        val millis = if (inLiveEdgeSeek) {
            getLiveEdgePosition(player)
        } else targetMillis

        return millis.coerceIn(0L, durationMillis)
    }

    /**
     * Only logs; the calling command carries on either way. Before the first attach the logger is
     * null, so nothing is logged.
     */
    private fun logErrorIfNotAttached() {
        if (!attachedMutex.isLocked) {
            logger?.logError("Not attached")
        }
    }

    @Suppress("NestedBlockDepth")
    override fun setPlayerSettings(
        autoPlay: Boolean?,
        playbackSpeed: Float?,
        forceLowestBitrate: Boolean?,
        volume: Float?,
        mute: Boolean?,
        videoDimension: VideoDimension?,
        seekForwardIncrement: Long?,
        seekBackwardIncrement: Long?,
        region: String?,
        compatibilityMode: Boolean?
    ) {
        logErrorIfNotAttached()
        logger?.log(
            "setPlayerSettings: autoPlay: $autoPlay, playbackSpeed: $playbackSpeed, forceLowestBitrate: $forceLowestBitrate, " +
                "volume: $volume, mute: $mute, videoDimension: $videoDimension, seekForwardIncrement: $seekForwardIncrement," +
                " seekBackwardIncrement: $seekBackwardIncrement" + "region: $region" +
                "compatibilityMode: $compatibilityMode"
        )
        // A null argument keeps the current value, and an Initial state ignores every change. The
        // settings collector then pushes the result into the player.
        _settingsState.update {
            when (it) {
                SettingsState.Initial -> it
                is SettingsState.Active -> it.copy(
                    autoPlay = autoPlay ?: it.autoPlay,
                    playbackSpeed = playbackSpeed ?: it.playbackSpeed,
                    forceLowestBitrate = forceLowestBitrate ?: it.forceLowestBitrate,
                    volume = volume ?: it.volume,
                    muted = mute ?: it.muted,
                    videoDimensions = videoDimension ?: it.videoDimensions,
                    seekForwardIncrement = seekForwardIncrement ?: it.seekForwardIncrement,
                    seekBackwardIncrement = seekBackwardIncrement ?: it.seekBackwardIncrement,
                    region = region ?: it.region,
                    compatibilityMode = compatibilityMode ?: it.compatibilityMode
                )
            }
        }
    }

    override fun setAnalyticsSettings(helixAnalyticsToken: String?, enableHelixReporting: Boolean?, enableNielsenReporting: Boolean?) {
        logErrorIfNotAttached()
        // Same rule as above for the three analytics fields: null keeps the value, and only Active
        // settings change.
        _settingsState.update {
            when (it) {
                SettingsState.Initial -> it
                is SettingsState.Active -> it.copy(
                    helixAnalyticsToken = helixAnalyticsToken ?: it.helixAnalyticsToken,
                    enableHelixReporting = enableHelixReporting ?: it.enableHelixReporting,
                    enableNielsenReporting = enableNielsenReporting ?: it.enableNielsenReporting
                )
            }
        }
    }

    override fun clearVideoView() {
        logErrorIfNotAttached()
        logger?.log("clearVideoView")
        playerHolder.useBlocking { it.clearVideoSurface() }
        // The shutter stays closed until onRenderedFirstFrame opens it.
        playerStateLocal.update {
            when (it) {
                PlayerState.Initial -> it
                is PlayerState.Active -> it.copy(closeShutter = true)
            }
        }
    }

    override fun setVideoView(playerGetter: (Player) -> Unit) {
        logErrorIfNotAttached()
        logger?.log("setVideoView")
        // Hands the active player to the callback, which can attach its own video output.
        playerHolder.useBlocking { playerGetter(it) }
    }

    @Suppress("NestedBlockDepth")
    override fun preferredTextLanguage(track: Track) {
        logErrorIfNotAttached()
        logger?.log("preferredTextLanguage: $track")
        // Tracks that are not subtitle tracks are ignored without logging. The preference is
        // stored, the track is marked active, and updatePlayerFromState then passes it to the
        // player as a preference.
        if (track is Track.SubtitleTrack) {
            setPreferencesInternal(textPreference = track.toPreferredText())
            playerStateLocal.update {
                when (it) {
                    PlayerState.Initial -> it
                    is PlayerState.Active -> activeTextTrack(it, track)
                }
            }
        }
    }

    @Suppress("NestedBlockDepth")
    override fun preferredAudioLanguage(track: Track) {
        logErrorIfNotAttached()
        logger?.log("preferredAudioLanguage: $track")
        if (track is Track.AudioTrack) {
            setPreferencesInternal(audioPreference = track.toPreferredAudio())

            val item = playerStateLocal.value.currentMediaItem()
            val selectedAudioTrack = item.tracks.selectedAudioTrack()
            // An alternate track with an id reloads the item with that track. An audio-described
            // one also sets the video preference to the main track.
            if (track.isAlternateTrack && track.id != null) {
                if (track.toPreferredAudio().isAudioDescribed()) {
                    setPreferencesInternal(videoPreference = VideoPreference.mainTrack)
                }
                handleAlternateTrack(track)
            } else if (selectedAudioTrack?.isAlternateTrack == true) {
                // We have selected alternative audio, need to reset alternate and update state
                item.tracks.alternateTracks.find { it.roleFlags.bitwiseIsMain() }?.let { handleAlternateTrack(it) }
            }
            playerStateLocal.update {
                when (it) {
                    PlayerState.Initial -> it
                    is PlayerState.Active -> activeAudioTrack(it, track)
                }
            }
        }
    }

    @Suppress("NestedBlockDepth")
    override fun preferredVideoTrack(track: Track) {
        logErrorIfNotAttached()
        logger?.log("preferredVideoTrack: $track")
        if (track is Track.VideoTrack) {
            setPreferencesInternal(videoPreference = track.toPreferredVideo())
            // An alternate video with an id reloads the item. Choosing sign-interpreted video
            // while the audio preference is audio-described moves the audio preference back to the
            // main track.
            if (track.isAlternateTrack && track.id != null) {
                if (track.toPreferredVideo().isSignInterpreted && _settingsState.value.preferredAudio.isAudioDescribed()) {
                    setPreferencesInternal(audioPreference = AudioPreference.mainTrack)
                }
                handleAlternateTrack(track)
            }
            playerStateLocal.update {
                when (it) {
                    PlayerState.Initial -> it
                    is PlayerState.Active -> activeVideoTrack(it, track)
                }
            }
        } else {
            // Unlike the text and audio setters, a wrong track type is logged here.
            logger?.logError("preferredVideoTrack: track is not a VideoTrack")
        }
    }

    private fun handleAlternateTrack(track: Track) {
        // Progress and settings are captured before the update, so the reload starts from the
        // position shown before the switch.
        val progress = _progressState.value
        val settings = _settingsState.value
        playerStateLocal.update { playerState ->
            when (playerState) {
                PlayerState.Initial -> playerState
                is PlayerState.Active -> updateCurrentMediaTrackId(playerState, track.id).also { active ->
                    playerHolder.useBlocking { player ->
                        handleQueue(player, active.currentMediaIndex, active.queue, progress.progressMillis())
                        if (settings is SettingsState.Active) {
                            handlePlaybackSettings(player, settings)
                        }
                        player.prepare()
                    }
                }
            }
        }
    }

    private fun updateTrackState(player: Player, tracks: Tracks? = null) {
        val currentTracks = getCurrentTracks(player, tracks)
        // Read before the update below; otherwise isNotLoaded would see the tracks that were just
        // merged.
        val existing = playerStateLocal.value.currentMediaItemTracks()

        playerStateLocal.update {
            when (it) {
                PlayerState.Initial -> it
                is PlayerState.Active -> updateTracksForItem(it, currentTracks)
            }
        }

        // Best-matching tracks are only chosen the first time tracks show up for an item whose
        // tracks were not yet loaded. Later track changes keep the user's selection.
        if (currentTracks.hasAnyTracks() && existing.isNotLoaded()) {
            determineBestMatchingTracks(
                currentTracks,
                _settingsState.value,
                { track ->
                    playerStateLocal.update {
                        when (it) {
                            PlayerState.Initial -> it
                            is PlayerState.Active -> activeTextTrack(it, track)
                        }
                    }
                },
                { track ->
                    playerStateLocal.update {
                        when (it) {
                            PlayerState.Initial -> it
                            is PlayerState.Active -> activeAudioTrack(it, track)
                        }
                    }
                },
                { track ->
                    playerStateLocal.update {
                        when (it) {
                            PlayerState.Initial -> it
                            is PlayerState.Active -> activeVideoTrack(it, track)
                        }
                    }
                }
            )
        }
    }

    override fun setPreference(audioPreference: AudioPreference?, videoPreference: VideoPreference?, textPreference: TextPreference?) {
        logger?.log("setPreference: audio: $audioPreference, video: $videoPreference, text: $textPreference")
        setPreferencesInternal(
            audioPreference = audioPreference,
            videoPreference = videoPreference,
            textPreference = textPreference
        )
        // Unlike updateTrackState, this picks best matches right away whether or not the tracks
        // are loaded. No tracks are passed, so a player without COMMAND_GET_TRACKS gives the
        // mapper null groups.
        playerHolder.useBlocking { player ->
            determineBestMatchingTracks(getCurrentTracks(player),
                _settingsState.value,
                { track ->
                    playerStateLocal.update {
                        when (it) {
                            PlayerState.Initial -> it
                            is PlayerState.Active -> activeTextTrack(it, track)
                        }
                    }
                },
                { track ->
                    playerStateLocal.update {
                        when (it) {
                            PlayerState.Initial -> it
                            is PlayerState.Active -> activeAudioTrack(it, track)
                        }
                    }
                },
                { track ->
                    playerStateLocal.update {
                        when (it) {
                            PlayerState.Initial -> it
                            is PlayerState.Active -> activeVideoTrack(it, track)
                        }
                    }
                })
        }
    }

    private fun setPreferencesInternal(
        audioPreference: AudioPreference? = null,
        videoPreference: VideoPreference? = null,
        textPreference: TextPreference? = null
    ) {
        // Null keeps the stored preference; Initial settings are left unchanged.
        _settingsState.update {
            when (it) {
                SettingsState.Initial -> it
                is SettingsState.Active -> it.copy(
                    preferredAudio = audioPreference ?: it.preferredAudio,
                    preferredVideo = videoPreference ?: it.preferredVideo,
                    preferredText = textPreference ?: it.preferredText,
                )
            }
        }
    }

    private fun overwriteLiveFromPlayer(player: Player) {
        playerStateLocal.update { playerState ->
            when (playerState) {
                PlayerState.Initial -> playerState
                is PlayerState.Active -> {
                    val updatedQueue = playerState.queue.toMutableList()
                    val updatedCurrentMediaItem = playerState.currentMediaItem()
                    // Every OnDemand entry sharing the current svtId takes the player's live flag,
                    // including duplicates elsewhere in the queue. Other entry types stay as they
                    // are.
                    updatedQueue.forEachIndexed { index, item ->
                        if (item.svtId == updatedCurrentMediaItem.svtId) {
                            updatedQueue[index] = if (item is MediaTrack.OnDemand) {
                                item.copy(isLive = isCurrentMediaLive(player))
                            } else {
                                item
                            }
                        }
                    }
                    playerState.copy(queue = updatedQueue)
                }
            }
        }
    }

    @Suppress("NestedBlockDepth")
    fun toggleSubtitles() {
        logErrorIfNotAttached()
        logger?.log("toggleSubtitles")
        val currentState = playerStateLocal.value
        val selectedTextTrack = currentState.currentMediaItemTracks().selectedTextTrack()
        // Any selection other than off, including no selection at all, turns subtitles off. Off
        // switches back to the preferred track.
        if (selectedTextTrack?.id != Track.SubtitleTrack.subtitleOff.id) {
            playerStateLocal.update {
                when (it) {
                    PlayerState.Initial -> it
                    is PlayerState.Active -> activeTextTrack(it, Track.SubtitleTrack.subtitleOff)
                }
            }
        } else {
            resetSubtitleToPreferred()
        }
    }

    private fun toggleSubtitlesForHls(event: Event) {
        val currentState = playerStateLocal.value
        val settingsState = _settingsState.value
        // Only on TV and for HLS: subtitles are turned off while a seek runs, and restored on
        // playing and when the seek stops.
        if (settingsState.isTv() && currentState.currentMediaItem().mimeType.isHls()) {
            if (event is Event.IsPlaying) {
                resetSubtitleToPreferred()
            } else if (event is Event.SeekStarted) {
                playerStateLocal.update {
                    when (it) {
                        PlayerState.Initial -> it
                        is PlayerState.Active -> activeTextTrack(it, Track.SubtitleTrack.subtitleOff)
                    }
                }
            } else if (event is Event.SeekStopped) {
                resetSubtitleToPreferred()
            }
        }
    }

    fun resetSubtitleToPreferred() {
        val preferredText = _settingsState.value.preferredText
        // When the preferred text is off, nothing changes. A toggle from off therefore stays off
        // in that case.
        if (preferredText.id != Track.SubtitleTrack.subtitleOff.id) {
            val currentTracks = playerHolder.useBlocking { getCurrentTracks(it) }
            currentTracks?.let { tracks ->
                val selectedTrack =
                    getBestMatchingTextTrack(preferredText.languageCode, preferredText.roleFlag, tracks.textTracks)
                selectedTrack?.let { textTrack ->
                    playerStateLocal.update {
                        when (it) {
                            PlayerState.Initial -> it
                            is PlayerState.Active -> activeTextTrack(it, textTrack)
                        }
                    }
                }
            }
        }
    }

    /**
     * Translates player callbacks into updates of the manager's private flows. It can reach the
     * manager's private members because it is nested in that class.
     */
    private class PlayerEventListener(private val playerManager: PlayerManager) : Player.Listener {
        // True once the last item of the queue has been played to its end.
        private fun hasEnded(player: Player): Boolean =
            player.duration != C.TIME_UNSET &&
                player.currentPosition >=
                playerManager.getCurrentMediaDuration(player) &&
                !player.hasNextMediaItem() && player.playbackState == Player.STATE_ENDED

        override fun onEvents(player: Player, events: Player.Events) {
            // Changed tracks refresh the track state; a changed timeline refreshes the live flag
            // of the current item.
            if (events.contains(Player.EVENT_TRACKS_CHANGED)) {
                playerManager.updateTrackState(player, player.currentTracks)
            }
            if (events.contains(Player.EVENT_TIMELINE_CHANGED)) {
                playerManager.overwriteLiveFromPlayer(player)
            }
        }

        override fun onMediaItemTransition(
            mediaItem: MediaItem?,
            reason: Int
        ) {
            // While casting with autoPlay off, an automatic move to the next item counts as the
            // end of playback. The end is reported and stop returns the manager to Initial.
            if (playerManager.playerHolder.isCasting && !playerManager._settingsState.value.autoPlay && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                playerManager.analyticsEmitter.onPlaybackEnded(
                    autoEnd = true,
                    playerManager.playerStateLocal.value.currentMediaItem()
                )
                playerManager.stop()
            } else {
                playerManager.playerHolder.useBlocking(fun(player: Player) {
                    playerManager.playerStateLocal.update { controllerState ->
                        when (controllerState) {
                            PlayerState.Initial -> controllerState
                            is PlayerState.Active -> controllerState.copy(
                                currentMediaIndex = when (reason) {
                                    // Only automatic transitions take the index from the player.
                                    // For seek, playlist and repeat transitions the state index is
                                    // kept, as play, playNext and playPrevious set it themselves.
                                    MEDIA_ITEM_TRANSITION_REASON_AUTO -> playerManager.getCurrentMediaIndex(player = player)
                                    MEDIA_ITEM_TRANSITION_REASON_SEEK,
                                    MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED,
                                    MEDIA_ITEM_TRANSITION_REASON_REPEAT -> controllerState.currentMediaIndex

                                    else -> controllerState.currentMediaIndex
                                }
                            )
                        }
                    }
                })
            }
        }

        override fun onCues(cueGroup: CueGroup) {
            super.onCues(cueGroup)
            // The whole subtitle state is replaced by each new cue group.
            playerManager._subtitleState.update { SubtitleState.WithCues(toSubtitles(cueGroup)) }
        }

        override fun onPlayerError(error: PlaybackException) {
            playerManager.logger?.logException(error)
            // Errors on the cast player are only logged.
            if (playerManager.playerHolder.isCasting) {
                return
            }

            // Falling behind the live window jumps to the default live position instead of
            // reporting an error.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                playerManager.playerHolder.useBlocking(fun(player: Player) {
                    player.seekToDefaultPosition()
                })
                return
            }

            // The error's cause picks the handler. Only the general fallback also turns on
            // compatibility mode in settings, which the settings collector then passes on to the
            // format filter.
            val cause = error.cause
            if (cause is ParserException) {
                handleParserException(error)
            } else if (cause is MediaCodecVideoDecoderException) {
                handleCodecError(cause, error)
            } else if (cause is HttpDataSource.InvalidResponseCodeException) {
                playerManager.playerStateLocal.update { state ->
                    when (state) {
                        PlayerState.Initial -> state
                        is PlayerState.Active ->
                            playerManager.errorHandler.handleInvalidResponseCodeError(state, error, cause)
                    }
                }
            } else if (cause is SampleQueueMappingException) {
                playerManager.playerStateLocal.update { state ->
                    when (state) {
                        PlayerState.Initial -> state
                        is PlayerState.Active ->
                            playerManager.errorHandler.handleSampleQueueMappingError(state, cause)
                    }
                }
            } else if (cause is NotAvailableException ||
                cause is NetworkErrorException
            ) {
                playerManager.playerStateLocal.update { state ->
                    when (state) {
                        PlayerState.Initial -> state
                        is PlayerState.Active ->
                            playerManager.errorHandler.handleNetworkError(state, error)
                    }
                }
            } else {
                playerManager.playerStateLocal.update { state ->
                    when (state) {
                        PlayerState.Initial -> state
                        is PlayerState.Active ->
                            playerManager.errorHandler.handleGeneralError(state, error)
                    }
                }
                playerManager._settingsState.update { settingsState ->
                    when (settingsState) {
                        SettingsState.Initial -> settingsState
                        is SettingsState.Active -> settingsState.copy(compatibilityMode = true)
                    }
                }
            }
        }

        override fun onRenderedFirstFrame() {
            // Unless compatibility mode is set in settings, the filter's mode is switched off once
            // a frame renders, undoing a mode turned on by an earlier error.
            if (!playerManager._settingsState.value.compatibilityMode) {
                playerManager.formatFilterService.compatibilityMode(false)
            }

            // A rendered frame counts as recovery, so the error is cleared, and the shutter over the
            // video opens.
            playerManager.playerStateLocal.update { state ->
                when (state) {
                    PlayerState.Initial -> state
                    is PlayerState.Active -> state.copy(closeShutter = false, error = null)
                }
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            playerManager.playerStateLocal.update { state ->
                when (state) {
                    PlayerState.Initial -> state
                    is PlayerState.Active ->
                        state.copy(videoDimension = VideoDimension(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio, videoSize.unappliedRotationDegrees))
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            playerManager.playerHolder.useBlocking(fun(player: Player) {
                // On buffering, a live stream running at a non-normal speed may be put back to
                // normal speed and the live edge.
                if (playbackState == STATE_BUFFERING) {
                    resetPlaybackSpeed(player)
                }
                val updatedState = playerManager.playerStateLocal.updateAndGet { controllerState ->
                    when (controllerState) {
                        PlayerState.Initial -> controllerState
                        is PlayerState.Active -> {
                            // isLoading is recomputed on every state change, so any other state clears
                            // it. Casting is re-read from the holder each time.
                            controllerState.copy(
                                isLoading = playbackState == STATE_BUFFERING,
                                isCasting = playerManager.playerHolder.isCasting
                            )
                        }
                    }
                }
                // On ready, the live flag is refreshed. Channels also force a speed of 1 in
                // settings.
                if (playbackState == STATE_READY) {
                    playerManager.overwriteLiveFromPlayer(player = player)
                    if (updatedState.currentMediaItem().isChannel()) {
                        // channels always play at normal speed
                        playerManager._settingsState.update { settingsState ->
                            when (settingsState) {
                                SettingsState.Initial -> settingsState
                                is SettingsState.Active -> settingsState.copy(
                                    playbackSpeed = 1f
                                )
                            }
                        }
                    }
                }
                // Once the last item has ended, the intent becomes paused, and handlePause then
                // reports the finished queue.
                if (hasEnded(player)) {
                    playerManager.playerStateLocal.update { controllerState ->
                        when (controllerState) {
                            PlayerState.Initial -> controllerState
                            is PlayerState.Active -> controllerState.copy(
                                playback = Playback.Paused
                            )
                        }
                    }
                }
            })
        }

        private fun resetPlaybackSpeed(player: Player) {
            val settingsState = playerManager._settingsState.value

            if (playerManager.playerHolder.isCasting) return
            // For example, a live stream at 1.5x whose position has run past the live edge: speed
            // goes back to 1 in settings and playback jumps to the default position. The cast
            // player is left alone.
            if (!settingsState.isNormalPlaybackSpeed && playerManager.isCurrentMediaLive(player)) {
                val livePosition = playerManager.getLiveEdgePosition(player)
                if (player.currentPosition > livePosition) {
                    playerManager._settingsState.update { state ->
                        when (state) {
                            SettingsState.Initial -> state
                            is SettingsState.Active -> state.copy(playbackSpeed = 1.0f)
                        }
                    }
                    player.seekToDefaultPosition()
                }
            }
        }

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean,
            reason: Int
        ) {
            super.onPlayWhenReadyChanged(playWhenReady, reason)
            // Pauses from becoming noisy (such as unplugged headphones), audio focus loss or the end of
            // an item with autoPlay off are mirrored into local state. Other reasons are left alone.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
            ) {
                playerManager.playerHolder.useBlocking(fun(player: Player) {
                    playerManager.playerStateLocal.update { controllerState ->
                        when (controllerState) {
                            PlayerState.Initial -> controllerState
                            is PlayerState.Active -> controllerState.copy(
                                playback = if (player.isPlaying) {
                                    Playback.Playing
                                } else {
                                    Playback.Paused
                                }
                            )
                        }
                    }
                })
            }
        }

        /**
         * The error handler computes the new state first. The queue is then rebuilt from scratch
         * with that state's index and queue.
         */
        private fun handleParserException(error: PlaybackException) {
            // The parse handler's new state is used both as the flow value and as the source for
            // the reload.
            playerManager.playerStateLocal.update { state ->
                when (state) {
                    PlayerState.Initial -> state
                    is PlayerState.Active ->
                        playerManager.errorHandler.handleParseException(state, error).also { reloadFromProgress(it) }
                }
            }
        }

        private fun handleCodecError(cause: MediaCodecVideoDecoderException, error: PlaybackException) {
            playerManager.playerStateLocal.update { state ->
                when (state) {
                    PlayerState.Initial -> state
                    is PlayerState.Active -> {
                        // The selected video track is read from the state before the error handler
                        // changes it, so the compatibility check sees the track that failed.
                        val selectedVideoTrack = state.currentMediaItemTracks().selectedVideoTrack()
                        playerManager.errorHandler.handleVideoCodecError(state, cause, error).also {
                            // Compatibility mode is turned on only when the filter says the failed
                            // codec's mime type and the selected track call for it.
                            if (playerManager.formatFilterService.shouldEnableCompatibilityMode(
                                    selectedVideoTrack,
                                    cause.codecInfo?.mimeType
                                )
                            ) {
                                playerManager._settingsState.update { settingsState ->
                                    when (settingsState) {
                                        SettingsState.Initial -> settingsState
                                        is SettingsState.Active -> settingsState.copy(compatibilityMode = true)
                                    }
                                }
                            }
                            reloadFromProgress(it)
                        }
                    }
                }
            }
        }

        private fun reloadFromProgress(state: PlayerState) {
            playerManager.playerHolder.useBlocking(fun(player: Player) {
                // Items are cleared, then the queue from the given state is set at the last known
                // progress. No prepare is called here.
                player.clearMediaItems()
                playerManager.handleQueue(
                    player = player,
                    index = state.currentMediaIndex,
                    queue = state.queue,
                    startPositionMs = playerManager.progressState.value.progressMillis(),
                )
            })
        }
    }

    companion object {
        /**
         * seekForward does nothing within this many milliseconds of the end, and never targets a
         * point closer to the end than this.
         */
        private const val SKIPPING_END_THRESHOLD_MILLIS = 5 * 1000L
    }
}
