/*
 * Declares the contract a player manager subclass must fill in: building and tearing down a
 * player, reading the current tracks, media index and live-stream timing from a Media3 Player, and
 * applying track, playback and analytics choices from state objects. Every member is abstract and
 * protected, so only subclasses call or implement them.
 */
package se.norsazo.player

import android.app.PendingIntent
import android.content.Context
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.tracks.AvailableTracks

abstract class BasePlayerManager {

    protected abstract fun createPlayer(context: Context, notificationTapIntent: PendingIntent? = null)
    protected abstract fun destroy()
    /**
     * When no Tracks object is passed, tracks defaults to null.
     */
    protected abstract fun getCurrentTracks(player: Player, tracks: Tracks? = null): AvailableTracks
    protected abstract fun getCurrentMediaIndex(player: Player): Int
    protected abstract fun isCurrentMediaLive(player: Player): Boolean
    protected abstract fun getLiveDuration(player: Player): Long
    protected abstract fun getLiveEdgePosition(player: Player): Long

    /**
     * Takes only the Active variant of PlayerState, so callers must narrow the state before
     * calling.
     */
    protected abstract fun handleTrackSelection(
        player: Player,
        state: PlayerState.Active
    )

    protected abstract fun handlePlaybackSettings(
        player: Player,
        state: SettingsState.Active,
    )

    protected abstract fun handleAnalyticsSettings(
        player: Player,
        state: SettingsState.Active,
    )

}
