/*
 * Exposes a ShortFormPlayerManager as a MediaPlayer for a swipe feed. Every interface member
 * forwards straight to the manager, and each state flow is read from it on access, so the
 * controller keeps no playback state of its own. What it adds is a single-track load through its
 * PreloadManager, an attach launched in a caller scope that hands back this controller, and a
 * reset that also empties and stops the player.
 */
package se.norsazo.player

import android.app.PendingIntent
import android.content.Context
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.PreviousOutcome
import se.norsazo.player.common.model.analytics.Event
import se.norsazo.player.common.model.state.AudioPreference
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.state.SubtitleState
import se.norsazo.player.common.model.state.TextPreference
import se.norsazo.player.common.model.state.VideoDimension
import se.norsazo.player.common.model.state.VideoPreference
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track

/**
 * The manager stays public, while the preload manager is private and is used only by the
 * single-track load.
 */
open class SwipePlayerController(val player: ShortFormPlayerManager, private val preloadManager: PreloadManager): MediaPlayer {

    /**
     * Unlike the queue-based load and play, this goes through the preload path with no start
     * position or initiation timestamp, so any source it yields starts at the player's default
     * position.
     */
    fun load(track: MediaTrack) {
        player.loadMediaSource(track, preloadManager)
    }

    open fun attach(
        coroutineScope: CoroutineScope,
        context: Context,
        onAttached: (SwipePlayerController) -> Unit,
        onDetached: () -> Unit
    ) {
        // Returns before attaching finishes, because the suspending attach runs as a coroutine in
        // the caller's scope; onAttached receives this controller instead of no argument.
        coroutineScope.launch {
            player.attach(context, onAttached = { onAttached.invoke(this@SwipePlayerController) }, onDetached = onDetached)
        }
    }

    open fun resetToStart() {
        player.resetToStart()
    }

    /**
     * Rewinds, then drops every media item, then stops, leaving nothing queued; resetToStart makes
     * only the first of these calls.
     */
    internal fun resetAndClear() {
        player.resetToStart()
        player.clearMediaItems()
        player.stop()
    }

    /**
     * Only reports the exit through the manager; nothing here stops or clears the player.
     */
    open fun exit() {
        player.reportExit()
    }

    fun toggleSubtitles() {
        player.toggleSubtitles()
    }

    override suspend fun attach(
        context: Context,
        notificationTapIntent: PendingIntent?,
        onAttached: () -> Unit,
        onDetached: () -> Unit
    ) {
        player.attach(context, notificationTapIntent, onAttached, onDetached)
    }

    override fun clearVideoView() {
        player.clearVideoView()
    }

    /**
     * Each getter reads the manager's flow on every access instead of caching it, so collectors
     * here observe the same streams as the manager.
     */
    override val eventState: SharedFlow<Event>
        get() = player.eventState

    override val playerState: StateFlow<PlayerState>
        get() = player.playerState

    override val progressState: StateFlow<ProgressState>
        get() = player.progressState

    override val settingsState: StateFlow<SettingsState>
        get() = player.settingsState

    override val subtitleState: StateFlow<SubtitleState>
        get() = player.subtitleState

    override fun load(
        index: Int,
        queue: List<MediaTrack>,
        startPositionMs: Long?,
        playbackInitiatedTimestamp: Long?
    ) {
        player.load(
            index,
            queue,
            startPositionMs,
            playbackInitiatedTimestamp
        )
    }

    override fun pause() {
        player.pause()
    }

    override fun play(
        index: Int,
        queue: List<MediaTrack>,
        startPositionMs: Long?,
        playbackInitiatedTimestamp: Long?
    ) {
        player.play(
            index,
            queue,
            startPositionMs,
            playbackInitiatedTimestamp
        )
    }

    override fun playNext() {
        player.playNext()
    }

    override fun playPrevious() {
        player.playPrevious()
    }

    /**
     * Returns the manager's PreviousOutcome unchanged.
     */
    override fun playPreviousOrRestart(): PreviousOutcome {
        return player.playPreviousOrRestart()
    }

    override fun preferredAudioLanguage(track: Track) {
        player.preferredAudioLanguage(track)
    }

    override fun preferredTextLanguage(track: Track) {
        player.preferredTextLanguage(track)
    }

    override fun preferredVideoTrack(track: Track) {
        player.preferredVideoTrack(track)
    }

    override fun reset() {
        player.reset()
    }

    override fun resume() {
        player.resume()
    }

    override fun retry() {
        player.retry()
    }

    override fun seekBack() {
        player.seekBack()
    }

    override fun seekForward() {
        player.seekForward()
    }

    override fun seekTo(targetMillis: Long) {
        player.seekTo(targetMillis)
    }

    override fun setAnalyticsSettings(
        helixAnalyticsToken: String?,
        enableHelixReporting: Boolean?,
        enableNielsenReporting: Boolean?
    ) {
        player.setAnalyticsSettings(helixAnalyticsToken, enableHelixReporting, enableNielsenReporting)
    }

    /**
     * Named arguments keep same-typed parameters, such as the two Long? seek increments and the
     * Boolean? flags, from being swapped by position.
     */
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
        player.setPlayerSettings(
            autoPlay = autoPlay,
            playbackSpeed = playbackSpeed,
            forceLowestBitrate = forceLowestBitrate,
            volume = volume,
            mute = mute,
            videoDimension = videoDimension,
            seekForwardIncrement = seekForwardIncrement,
            seekBackwardIncrement = seekBackwardIncrement,
            region = region,
            compatibilityMode = compatibilityMode
        )
    }

    override fun setPreference(
        audioPreference: AudioPreference?,
        videoPreference: VideoPreference?,
        textPreference: TextPreference?
    ) {
        player.setPreference(audioPreference, videoPreference, textPreference)
    }

    override fun setVideoView(playerGetter: (Player) -> Unit) {
        player.setVideoView(playerGetter)
    }

    override fun stop() {
        player.stop()
    }

    override fun togglePlayback() {
        player.togglePlayback()
    }

}
