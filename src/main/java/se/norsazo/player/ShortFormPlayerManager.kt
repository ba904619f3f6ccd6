/*
 * Loads one track into the short-form player through a preload manager, in two stages. The
 * callback handed to getMediaItem folds the resolved video into the queue entry with the matching
 * svtId, and it reports a media update when that entry is the current one. If getMediaItem returns
 * a media source, playback initiation is reported, and the state is replaced while the player
 * receives that source and is prepared.
 */
package se.norsazo.player

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.update
import se.norsazo.player.client.Video
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.settings.PlayerManagerSettings
import se.norsazo.player.settings.mediaEqualsVideo
import se.norsazo.player.settings.updatePlayingState
import se.norsazo.player.settings.updateQueueItem

class ShortFormPlayerManager(
    playerSettings: PlayerManagerSettings
) : PlayerManager(playerSettings) {

    fun loadMediaSource(
        mediaTrack: MediaTrack,
        preloadManager: PreloadManager,
        startPositionMs: Long? = null,
        playbackInitiatedTimestamp: Long? = null
    ) {
        // Both the queue rewrite and the media-update report are keyed on the svtId passed to the
        // callback, not on the mediaTrack argument; an Initial state passes through unchanged.
        preloadManager.getMediaItem(mediaTrack) { svtId, video ->
            playerStateLocal.update { playerState ->
                when (playerState) {
                    is PlayerState.Active -> {
                        val currentMediaItem = playerState.currentMediaItem()
                        val updatedQueue = updateQueueItem(playerState.queue.toMutableList(), svtId, video)
                        updatedQueue.find { it.svtId == svtId }
                            ?.let {
                                // The update is reported only when the rewritten entry is the one
                                // playing and its media no longer equals the new video, so changes
                                // to other queue items, or to identical media, are not reported.
                                if (currentMediaItem.svtId == it.svtId && !mediaEqualsVideo(
                                        currentMediaItem,
                                        video
                                    )
                                ) {
                                    analyticsEmitter.onMediaUpdated(it)
                                }
                            }
                        updatePlayingState(playerState, video, updatedQueue)
                    }

                    PlayerState.Initial -> playerState
                }

            }
        }?.let { mediaSource ->
            analyticsEmitter.playbackInitiated(playbackInitiatedTimestamp)
            // Replace the state with a paused one-item queue at index 0. Video dimension carries
            // over, and so does the current error.
            playerStateLocal.update { state ->
                val active = PlayerState.Active(
                    playback = Playback.Paused,
                    queue = listOf(mediaTrack),
                    currentMediaIndex = 0,
                    videoDimension = state.videoDimension,
                    error = state.error
                )

                playerHolder.useBlocking { player ->
                    if (player is ExoPlayer) {
                        // Only an ExoPlayer gets the new source, while prepare runs for any
                        // player. The start is one millisecond past startPositionMs, so 5000
                        // becomes 5001. A null start position maps to C.TIME_UNSET, which lets the
                        // player use its default position.
                        player.setMediaSource(
                            mediaSource,
                            startPositionMs?.plus(1) ?: C.TIME_UNSET
                        )
                    }
                    player.prepare()
                }
                active
            }
        }
    }
}
