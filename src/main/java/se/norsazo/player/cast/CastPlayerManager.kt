/*
 * Routes playback to a Cast receiver whenever a cast session is connected, and otherwise leaves
 * every decision to the base PlayerManager. On non-TV devices createPlayer loads the shared
 * CastContext; setupPlayer then builds the media item converter, gives a cast player to
 * playerHolder, registers the cast state and session listeners, and activates casting if a session
 * is already connected. Those listeners and a single RemoteMediaClient callback write connection
 * flags, receiver status and queue metadata into the shared playerStateLocal. Each override checks
 * playerHolder.isCasting and answers from the remote client while casting, or calls super
 * otherwise. Calling destroy detaches the listeners from the shared cast context.
 */
package se.norsazo.player.cast

import android.app.PendingIntent
import android.content.Context
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.getAndUpdate
import kotlin.math.max
import se.norsazo.player.PlayerManager
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.state.updateTracksForItem
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.GmsMediaTrack
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.settings.PlayerManagerSettings
import se.norsazo.player.settings.updatePlayingState
import se.norsazo.player.settings.updateQueueItem

class CastPlayerManager(playerSettings: PlayerManagerSettings) : PlayerManager(playerSettings) {

    /**
     * Null until setupPlayer runs and again after destroy, so the settings handlers update it
     * through safe calls and change nothing while it is absent.
     */
    private var castMediaItemConverter: CastMediaItemConverter? = null
    // Kept so that destroy removes them from the shared cast context, which outlives this manager.
    private var castStateListener: CastStateListener? = null
    private var sessionManagerListener: SessionManagerListener<Session>? = null

    // Single instance so that unregistering removes the callback registered earlier
    private val remoteMediaClientCallback = object : RemoteMediaClient.Callback() {

        // Receiver status changes only seed local state while it is still Initial; see
        // populateStateFromRemoteClient.
        override fun onStatusUpdated() {
            super.onStatusUpdated()
            populateStateFromRemoteClient()
        }

        // Queue metadata from the receiver is merged into the local queue rather than replacing
        // it.
        override fun onMetadataUpdated() {
            super.onMetadataUpdated()
            updateQueueItems()
        }
    }

    override fun createPlayer(context: Context, notificationTapIntent: PendingIntent?) {
        super.createPlayer(context, notificationTapIntent)
        // On TV devices no cast context is loaded, so the manager behaves like the base manager.
        if (!Util.isTv(context)) {
            val scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
            // The success listener runs asynchronously, so setupPlayer happens some time after
            // createPlayer has already returned.
            CastContext.getSharedInstance(context, scheduledExecutorService).addOnSuccessListener {
                // The executor is needed only to load the context.
                scheduledExecutorService.shutdown()
                setupPlayer(it)
            }
        }
    }

    /**
     * The converter must be built before createCastPlayer, which dereferences it with !!.
     * Listeners are registered before activation so that later state changes are not missed.
     */
    private fun setupPlayer(castContext: CastContext) {
        val castSession = castContext.sessionManager.currentCastSession
        // The session id is null when no cast session exists yet.
        castMediaItemConverter = CastMediaItemConverter(
            castSession?.sessionId,
            playerSettings
        )
        playerHolder.setCastPlayer(createCastPlayer(
            castContext = castContext,
            castMediaItemConverter = castMediaItemConverter!!,
            playerEventListener = playerEventListener,
            switchActivePlayer = { switchActivePlayer(it) }
        ))
        setCastListeners(castContext)
        // Covers the case where a session was already connected before the manager was created.
        activateCastPlayer(castContext.sessionManager.currentCastSession)
    }

    /**
     * Only a connected session switches the holder to the cast player. Local state is then seeded
     * from the receiver, and the playback flag is taken from the player. Non-Active states, such
     * as Initial when the receiver queue was empty, are left unchanged.
     */
    private fun activateCastPlayer(session: CastSession?) {
        if (session != null && session.isConnected) {
            playerHolder.activatePlayer(true)
            populateStateFromRemoteClient()
            playerHolder.useBlocking { player ->
                playerStateLocal.getAndUpdate { playerState ->
                    if (playerState is PlayerState.Active) {
                        playerState.copy(
                            playback = if (player.isPlaying) {
                                Playback.Playing
                            } else {
                                Playback.Paused
                            }
                        )
                    } else {
                        playerState
                    }
                }
            }
            // The local mute setting mirrors the session's mute state.
            setPlayerSettings(
                mute = session.isMute
            )
        }
    }

    override fun play(index: Int, queue: List<MediaTrack>, startPositionMs: Long?, playbackInitiatedTimestamp: Long?) {
        super.play(index, queue, startPositionMs, playbackInitiatedTimestamp)
        // Unregistering first keeps the single callback instance from being registered twice
        // across repeated play calls.
        getRemoteMediaClient()?.unregisterCallback(callback())
        getRemoteMediaClient()?.registerCallback(callback())
        // While casting, the current item may still lack a manifest URL, so it is filled in here.
        if (playerHolder.isCasting) {
            populateInfoForCurrentItem()
        }
    }

    private fun setCastListeners(castContext: CastContext) {
        // CONNECTING and NOT_CONNECTED only toggle isConnecting. CONNECTED also clears it and
        // switches the active player, so a normal connect moves isConnecting from true to false
        // before the switch.
        castContext.addCastStateListener(CastStateListener { state ->
            when (state) {
                CastState.CONNECTING -> {
                    playerStateLocal.getAndUpdate { playerState ->
                        if (playerState is PlayerState.Active) {
                            playerState.copy(isConnecting = true)
                        } else {
                            playerState
                        }
                    }
                }
                CastState.CONNECTED -> {
                    playerStateLocal.getAndUpdate { playerState ->
                        if (playerState is PlayerState.Active) {
                            playerState.copy(isConnecting = false)
                        } else {
                            playerState
                        }
                    }
                    switchActivePlayer(true)
                }
                CastState.NOT_CONNECTED -> {
                    playerStateLocal.getAndUpdate { playerState ->
                        if (playerState is PlayerState.Active) {
                            playerState.copy(isConnecting = false)
                        } else {
                            playerState
                        }
                    }
                }
                else -> {
                    // Do nothing
                }
            }
        }.also { castStateListener = it })
        castContext.sessionManager.addSessionManagerListener(object : SessionManagerListener<Session> {

            // The Active state is marked as not casting and the receiver callback is detached. The
            // session id and error code are then reported to analytics.
            override fun onSessionEnded(session: Session, error: Int) {
                playerStateLocal.getAndUpdate { playerState ->
                    if (playerState is PlayerState.Active) {
                        playerState.copy(isCasting = false)
                    } else {
                        playerState
                    }
                }
                val castSession = session as CastSession
                castSession.remoteMediaClient?.unregisterCallback(callback())

                analyticsEmitter.chromeCastSessionEnded(
                    castSession.sessionId,
                    error
                )
            }

            // A resumed session gets the callback back and goes through the same activation as a
            // session found at startup.
            override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
                val castSession = session as CastSession
                castSession.remoteMediaClient?.registerCallback(callback())
                activateCastPlayer(castSession)
            }

            override fun onSessionStarted(session: Session, sessionId: String) {
                // The receiver callback and mute are taken only for cast sessions.
                if (session is CastSession) {
                    session.remoteMediaClient?.registerCallback(callback())
                    setPlayerSettings(
                        mute = session.isMute
                    )
                }
                // Reported for any session type, not only cast sessions.
                analyticsEmitter.chromeCastSessionStarted(
                    session.sessionId
                )
            }

            override fun onSessionEnding(session: Session) {
                // Reports whether the receiver still has media loaded as the session ends.
                analyticsEmitter.chromeCastSessionEnding(
                    session.sessionId,
                    getRemoteMediaClient()?.mediaInfo != null
                )
            }

            override fun onSessionStarting(session: Session) {
                analyticsEmitter.chromeCastSessionStarting(
                    session.sessionId
                )
            }

            override fun onSessionResumeFailed(session: Session, error: Int) {/* Not used */}

            override fun onSessionResuming(session: Session, sessionId: String) {/* Not used */}

            override fun onSessionStartFailed(session: Session, error: Int) {/* Not used */}

            override fun onSessionSuspended(session: Session, reason: Int) {/* Not used */}
        }.also { sessionManagerListener = it })
    }

    /**
     * Returns the same instance on every call, so each unregister matches an earlier register.
     */
    private fun callback(): RemoteMediaClient.Callback = remoteMediaClientCallback

    /**
     * Acts only when state is Active, playing, and the current item has no manifest URL. If
     * videoReferenceService returns nothing, state is left unchanged.
     */
    private fun populateInfoForCurrentItem() {
        val playerState = playerStateLocal.value
        val current = playerState.currentMediaItem()

        if (playerState is PlayerState.Active && playerState.isPlaying && current.hasManifestUrl().not()) {
            videoReferenceService.getVideo(current.svtId)?.apply {
                // The reference's manifestUrl is replaced by its own fallback-aware value before
                // it is written into the playing state and into the queue entry with the same
                // svtId.
                manifestUrl = manifestUrlOrFallback()
                // The Active check is repeated because state may have changed since it was read
                // above.
                playerStateLocal.getAndUpdate { currentState ->
                    when (currentState) {
                        is PlayerState.Active -> updatePlayingState(currentState, this@apply, updateQueueItem(currentState.queue.toMutableList(), current.svtId, this@apply))
                        else -> currentState
                    }
                }
            }
        }
    }

    /**
     * For each receiver item, the first local copy with the same svtId that has a null or
     * non-positive duration is replaced by a resolved item. An item missing locally is appended.
     * For example, local [A with 0 ms] and receiver [A, B] become [A resolved, B], provided both
     * resolve. The whole working list is published after each change, and only into an Active
     * state.
     */
    private fun updateQueueItems() {
        val localQueue = playerStateLocal.value.queue.toMutableList()
        getQueueItemsFromRemoteClient().forEach { mediaTrack ->
            if (localQueue.isNotEmpty() && localQueue.any { it.svtId == mediaTrack.svtId }) {
                localQueue.firstOrNull { it.svtId == mediaTrack.svtId && (it.durationSeconds == null || it.durationMilliseconds() <= 0) }?.let { incompleteItem ->
                    getCurrentItem(mediaTrack)?.let { currentItem ->
                        localQueue[localQueue.indexOf(incompleteItem)] = currentItem
                        playerStateLocal.getAndUpdate { currentState ->
                            when (currentState) {
                                is PlayerState.Active -> currentState.copy(queue = localQueue)
                                else -> currentState
                            }
                        }
                    }
                }
            } else {
                getCurrentItem(mediaTrack)?.also { localQueue.add(it) }
                playerStateLocal.getAndUpdate { currentState ->
                    when (currentState) {
                        is PlayerState.Active -> currentState.copy(queue = localQueue)
                        else -> currentState
                    }
                }
            }
        }
    }

    /**
     * Tries videoReferenceService first. Failing that, it uses the receiver's current item, but
     * only when its svtId matches. Otherwise it returns null, and callers skip the track.
     */
    private fun getCurrentItem(mediaTrack: GmsMediaTrack): MediaTrack? {
        return videoReferenceService.getVideo(mediaTrack.svtId)?.let {
            getMediaTrack(it, mediaTrack)
        } ?: getCurrentItemFromReceiver()?.takeIf {
            it.svtId == mediaTrack.svtId
        }?.let {
            getMediaTrack(it, mediaTrack)
        }
    }

    private fun populateStateFromRemoteClient() {
        getRemoteMediaClient()?.also { remoteMediaClient ->
            if (remoteMediaClient.hasMediaSession() && playerStateLocal.value is PlayerState.Initial) {
                val queueItems = getQueueItemsFromRemoteClient()
                // An empty receiver queue, or one where no item resolves, leaves state Initial.
                if (queueItems.isEmpty()) return
                val queue = mutableListOf<MediaTrack>()

                queueItems.forEach { mediaTrack ->
                    getCurrentItem(mediaTrack)?.also { queue.add(it) }
                }

                if (queue.isEmpty()) return

                val castTracks = getCurrentCastTracks(
                    settingsState = settingsState.value
                )

                // Builds a fresh Active state that is marked as casting and keeps the previous
                // videoDimension. The index is matched against the receiver's current item, and
                // the receiver's track selection is applied on top.
                playerStateLocal.getAndUpdate { playerState ->
                    updateTracksForItem(
                        PlayerState.Active(
                            playback = if (remoteMediaClient.isPlaying) Playback.Playing else Playback.Paused,
                            queue = queue,
                            currentMediaIndex = getItemIndex(remoteMediaClient, queue, playerState),
                            isCasting = true,
                            videoDimension = playerState.videoDimension
                        ),
                        castTracks
                    )
                }
            }
        }
    }

    override fun handlePlaybackSettings(player: Player, state: SettingsState.Active) {
        super.handlePlaybackSettings(player, state)
        // Mute is pushed to the receiver only while casting. The converter fields below are copied
        // on every settings change, whether or not casting.
        if (playerHolder.isCasting) {
            CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.setMute(state.isMuted())
        }
        castMediaItemConverter?.useLowBandwidth = state.forceLowestBitrate
        castMediaItemConverter?.preferredText = state.preferredText
        castMediaItemConverter?.preferredAudio = state.preferredAudio
        castMediaItemConverter?.preferredVideo = state.preferredVideo
        castMediaItemConverter?.autoplay = state.autoPlay
        castMediaItemConverter?.compatibilityMode = state.compatibilityMode
        castMediaItemConverter?.region = state.region
    }


    override fun handleAnalyticsSettings(player: Player, state: SettingsState.Active) {
        super.handleAnalyticsSettings(player, state)
        // Only the analytics token is forwarded to the converter; all other analytics settings
        // stay with the base manager.
        castMediaItemConverter?.helixAnalyticsToken = state.helixAnalyticsToken
    }

    override fun handleTrackSelection(player: Player, state: PlayerState.Active) {
        super.handleTrackSelection(player, state)
        if (playerHolder.isCasting) {
            val currentTracks = state.currentMediaItemTracks()
            val castTracks = getCurrentCastTracks()
            // The receiver is updated only when there are local tracks and they differ from what
            // the receiver reports, which avoids re-sending the receiver's own selection.
            if (currentTracks.hasAnyTracks() && currentTracks != castTracks) {
                val text = currentTracks.selectedTextTrack()
                // Track ids are parsed as Long, and non-numeric ids are dropped. The subtitle-off
                // id is excluded, so no text track is made active. For example, text off, audio
                // "2" and video "5" send [2, 5].
                getRemoteMediaClient()?.setActiveMediaTracks(
                    listOfNotNull(
                        text?.id?.takeIf { text.id != Track.SubtitleTrack.subtitleOff.id }?.toLongOrNull(),
                        currentTracks.selectedAudioTrack()?.id?.toLongOrNull(),
                        currentTracks.selectedVideoTrack()?.id?.toLongOrNull()
                    ).toLongArray()
                )
            }
        }
    }

    override fun getCurrentTracks(player: Player, tracks: Tracks?): AvailableTracks {
        // While casting, tracks come from the receiver and are combined with the local selection
        // and settings.
        return if (playerHolder.isCasting) {
            getCurrentCastTracks(
                currentTracks = playerStateLocal.value.currentMediaItemTracks(),
                settingsState = settingsState.value
            )
        } else {
            super.getCurrentTracks(player, tracks)
        }
    }

    override fun isCurrentMediaLive(player: Player): Boolean {
        return if (playerHolder.isCasting) {
            // With no remote client, the media counts as not live.
            getRemoteMediaClient()?.isLiveStream ?: false
        } else {
            super.isCurrentMediaLive(player)
        }
    }

    /**
     * The base cleanup runs first. The listeners are then removed from the shared cast context,
     * which would otherwise keep calling into this manager.
     */
    override fun destroy() {
        super.destroy()
        castMediaItemConverter = null
        getRemoteMediaClient()?.unregisterCallback(callback())
        CastContext.getSharedInstance()?.apply {
            castStateListener?.let { removeCastStateListener(it) }
            sessionManagerListener?.let { sessionManager.removeSessionManagerListener(it) }
        }
    }

    override fun getLiveEdgePosition(player: Player): Long {
        return if (playerHolder.isCasting) {
            // With no remote client, the live edge is 0.
            getRemoteMediaClient()?.approximateLiveSeekableRangeEnd ?: 0L
        } else {
            super.getLiveEdgePosition(player)
        }
    }

    override fun getLiveDuration(player: Player): Long {
        return if (playerHolder.isCasting) {
            val currentItem = playerState.value.currentMediaItem()
            // When the receiver reports TIME_UNSET, the local item's duration is used. Otherwise
            // the larger value wins: for example, local 3600000 and receiver 3700000 give 3700000.
            // With no client, streamDuration is null, so the result is the local duration compared
            // with 0.
            if (getRemoteMediaClient()?.streamDuration == androidx.media3.common.C.TIME_UNSET) {
                currentItem.durationMilliseconds()
            } else {
                max(currentItem.durationMilliseconds(), getRemoteMediaClient()?.streamDuration ?: 0L)
            }
        } else {
            super.getLiveDuration(player)
        }
    }

    override fun getCurrentMediaIndex(player: Player): Int {
        // While casting, the index comes from the receiver's current content id matched against
        // the local queue.
        return if (playerHolder.isCasting) {
            val remoteMediaClient = getRemoteMediaClient()
            val currentState = playerStateLocal.value
            getItemIndex(remoteMediaClient, currentState.queue, currentState)
        } else {
            super.getCurrentMediaIndex(player)
        }
    }

    private fun getItemIndex(remoteMediaClient: RemoteMediaClient?, queue: List<MediaTrack>, playerState: PlayerState): Int {
        // Returns 0 when there is no client or no current content id. Otherwise the result is
        // clamped to 0..size-1, so an index of 5 in a queue of size 3 becomes 2, and an empty
        // queue gives 0.
        if (remoteMediaClient == null || remoteMediaClient.currentItem?.media?.contentId == null) return 0
        return getIndex(queue, remoteMediaClient.currentItem!!.media!!.contentId!!, playerState).coerceIn(0, max(0, queue.size - 1))
    }

    // Falls back to the local current index, or the player's index, when the content id is not in the queue
    private fun getIndex(queue: List<MediaTrack>, contentId: String, playerState: PlayerState): Int {
        // The first svtId match wins. Otherwise the local index is kept if its item matches
        // contentId, or the player's own index is used. If the local index is outside the queue,
        // the result is 0. For example, with queue [A, B], contentId C and local index 1 holding
        // B, the player's index is returned.
        return queue.indexOfFirst { it.svtId == contentId }.takeIf { it != -1 } ?: run {
            if (queue.elementAtOrNull(playerState.currentMediaIndex) != null) {
                if (playerState.currentMediaItem().svtId == contentId) {
                    playerState.currentMediaIndex
                } else {
                    playerHolder.useBlocking { player ->
                        player.currentMediaItemIndex
                    }
                }
            } else {
                null
            }
        } ?: 0
    }
}
