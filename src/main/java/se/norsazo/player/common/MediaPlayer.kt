/*
 * Declares the player's controls and reporting. Commands such as play, seek and the settings
 * setters go in, and four state flows plus one event flow report what the player does. attach
 * takes the Android context, an optional notification tap intent, and callbacks for when attaching
 * completes and when the player is detached.
 */
package se.norsazo.player.common

import android.app.PendingIntent
import android.content.Context
import androidx.media3.common.Player
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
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
 * A player driven through state flows: calls change the state, the flows report it. The default
 * arguments here are the ones callers rely on.
 */
interface MediaPlayer {
    /**
     * A StateFlow always holds a value, so a new collector gets the latest state at once and then
     * each change; equal consecutive values are not emitted again.
     */
    val playerState: StateFlow<PlayerState>
    val progressState: StateFlow<ProgressState>
    val settingsState: StateFlow<SettingsState>
    val subtitleState: StateFlow<SubtitleState>
    /**
     * A SharedFlow rather than a StateFlow, since analytics events are a stream of occurrences
     * with no current value.
     */
    val eventState: SharedFlow<Event>

    /**
     * Suspends for as long as the player is attached; cancelling the caller detaches it.
     */
    suspend fun attach(
        context: Context,
        notificationTapIntent: PendingIntent? = null,
        onAttached: () -> Unit,
        onDetached: () -> Unit = {}
    )

    /**
     * index selects the item of queue to start with; startPositionMs and
     * playbackInitiatedTimestamp may be left null.
     */
    fun play(index: Int, queue: List<MediaTrack>, startPositionMs: Long? = null, playbackInitiatedTimestamp: Long? = null)
    /**
     * Takes the same arguments as play.
     */
    fun load(index: Int, queue: List<MediaTrack>, startPositionMs: Long? = null, playbackInitiatedTimestamp: Long? = null)
    fun pause()
    fun resume()
    fun stop()
    fun reset()
    fun retry()
    fun togglePlayback()
    fun playNext()
    fun playPrevious()
    /**
     * Unlike playPrevious, it returns which of the two moves it made.
     */
    fun playPreviousOrRestart(): PreviousOutcome
    fun seekTo(targetMillis: Long)
    fun seekForward()
    fun seekBack()

    /**
     * A null argument keeps the current value.
     */
    fun setPlayerSettings(
        autoPlay: Boolean? = null,
        playbackSpeed: Float? = null,
        forceLowestBitrate: Boolean? = null,
        volume: Float? = null,
        mute: Boolean? = null,
        videoDimension: VideoDimension? = null,
        seekForwardIncrement: Long? = null,
        seekBackwardIncrement: Long? = null,
        region: String? = null,
        compatibilityMode: Boolean? = null
    )

    fun setAnalyticsSettings(
        helixAnalyticsToken: String? = null,
        enableHelixReporting: Boolean? = null,
        enableNielsenReporting: Boolean? = null
    )

    fun clearVideoView()
    /**
     * The callback receives the media3 Player, for example to bind it to a view.
     */
    fun setVideoView(playerGetter: (Player) -> Unit)
    fun preferredTextLanguage(track: Track)
    fun preferredAudioLanguage(track: Track)
    fun preferredVideoTrack(track: Track)
    /**
     * Each preference is optional and defaults to null, so one call can pass any subset.
     */
    fun setPreference(
        audioPreference: AudioPreference? = null,
        videoPreference: VideoPreference? = null,
        textPreference: TextPreference? = null
    )
}
