/*
 * Wraps an ExoPlayer so that play, pause, seek and next/previous requests reach the MediaPlayer
 * manager instead of the player. Duration is hidden for channel items.
 */
package se.norsazo.player.settings

import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import se.norsazo.player.common.MediaPlayer

class CustomForwardingPlayer(
    player: ExoPlayer,
    private val playerManager: MediaPlayer
) : ForwardingPlayer(player) {
    override fun play() {
        playerManager.resume()
    }

    override fun pause() {
        playerManager.pause()
    }

    /**
     * A channel item reports C.TIME_UNSET, so UIs treat it as having no known length; other items
     * use the wrapped player's duration.
     */
    override fun getDuration(): Long =
        if (playerManager.playerState.value.currentMediaItem().isChannel()) C.TIME_UNSET
        else super.getDuration()

    override fun seekTo(positionMs: Long) {
        playerManager.seekTo(positionMs)
    }

    override fun seekForward() {
        playerManager.seekForward()
    }

    override fun seekBack() {
        playerManager.seekBack()
    }

    /**
     * Both previous commands map to playPrevious, with no restart of the current item.
     */
    override fun seekToPrevious() {
        playerManager.playPrevious()
    }

    override fun seekToNextMediaItem() {
        playerManager.playNext()
    }

    /**
     * Both next commands map to playNext.
     */
    override fun seekToNext() {
        playerManager.playNext()
    }

    override fun seekToPreviousMediaItem() {
        playerManager.playPrevious()
    }
}
