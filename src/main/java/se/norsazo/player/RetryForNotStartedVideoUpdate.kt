package se.norsazo.player

import androidx.media3.common.Player

import kotlinx.coroutines.flow.updateAndGet

import se.norsazo.player.client.Video
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.settings.updatePlayingState
import se.norsazo.player.settings.updateQueueItem

/**
 * Replaces the current media's queue entry, matched by svtId, with the given video and updates the
 * playing state. Returns the resulting state; Initial is returned unchanged.
 */
internal class RetryForNotStartedVideoUpdate(
    private val playerManager: PlayerManager,
    private val currentMedia: MediaTrack,
    private val video: Video,
) : (Player) -> PlayerState {
    override fun invoke(player: Player): PlayerState {
        return playerManager.playerStateLocal.updateAndGet { state ->
            when (state) {
                PlayerState.Initial -> state
                is PlayerState.Active -> {
                    val newState = state.updatePlayingState(
                        video = video,
                        queue = state.queue.toMutableList().updateQueueItem(currentMedia.svtId, video)
                    )

                    // The queue is re-applied to the player only once the live broadcast has
                    // started. Before that, only the state changes.
                    if (video.hasStartedLive()) {
                        playerManager.handleQueue(player, newState.currentMediaIndex, newState.queue)
                    }

                    newState
                }
            }
        }
    }
}
