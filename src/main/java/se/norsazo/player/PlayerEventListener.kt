package se.norsazo.player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.hls.SampleQueueMappingException
import androidx.media3.exoplayer.video.MediaCodecVideoDecoderException

import kotlinx.coroutines.flow.update

import se.norsazo.player.client.NetworkErrorException
import se.norsazo.player.client.NotAvailableException
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.state.SubtitleState
import se.norsazo.player.common.model.state.VideoDimension
import se.norsazo.player.common.model.state.toSubtitles

/**
 * Maps player callbacks onto playerManager's state flows. Nearly every update leaves
 * PlayerState.Initial and SettingsState.Initial unchanged.
 */
class PlayerEventListener(private val playerManager: PlayerManager) : Player.Listener {
    // True once the last item of the queue has been played to its end.
    private fun hasEnded(player: Player): Boolean =
        player.duration != C.TIME_UNSET &&
            player.currentPosition >=
            playerManager.getCurrentMediaDuration(player) &&
            !player.hasNextMediaItem() && player.playbackState == Player.STATE_ENDED

    override fun onMediaItemTransition(
        mediaItem: MediaItem?,
        reason: Int
    ) {
        // While casting with autoplay off, an automatic move to the next item ends the session.
        // Analytics is reported before stop() so it still sees the finished item.
        if (playerManager.playerHolder.isCasting && !playerManager._settingsState.value.autoPlay && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            playerManager.analyticsEmitter.onPlaybackEnded(
                isCasting = true,
                playerManager.playerStateLocal.value.currentMediaItem()
            )
            playerManager.stop()
        } else {
            // Any other transition, including seeks and manual skips, records the new index. A
            // pending start may then move to playing.
            playerManager.playerHolder.useBlocking(fun(player: Player) {
                playerManager.playerStateLocal.updateLocked {
                    toPlayingIfActiveAndPending(currentMediaIndex = player.currentMediaItemIndex)
                }
            })
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        super.onCues(cueGroup)
        playerManager._subtitleState.update { SubtitleState.WithCues(toSubtitles(cueGroup)) }
    }

    override fun onPlayerError(error: PlaybackException) {
        playerManager.logger?.logException(error)
        // While casting, errors are only logged. No state change or recovery happens.
        if (playerManager.playerHolder.isCasting) {
            return
        }

        // Falling behind the live window is recovered by jumping to the default position instead
        // of surfacing an error.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            playerManager.playerHolder.useBlocking(fun(player: Player) {
                player.seekToDefaultPosition()
            })
            return
        }

        // Only the direct cause is inspected. The first matching branch wins, so order matters.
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
            // An unclassified error also turns on compatibility mode. onRenderedFirstFrame turns
            // the format filter's mode off only while this flag is false.
            playerManager._settingsState.update { settingsState ->
                when (settingsState) {
                    SettingsState.Initial -> settingsState
                    is SettingsState.Active -> settingsState.copy(compatibilityMode = true)
                }
            }
        }
    }

    override fun onRenderedFirstFrame() {
        // Once a frame renders, the filter's compatibility mode is switched off unless settings
        // still ask for it.
        if (!playerManager._settingsState.value.compatibilityMode) {
            playerManager.formatFilterService.compatibilityMode(false)
        }

        // A rendered frame counts as recovery, so the error and the track-retry flag are cleared.
        playerManager.playerStateLocal.update { state ->
            when (state) {
                PlayerState.Initial -> state
                is PlayerState.Active -> state.copy(shouldRetryTracks = false, error = null)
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

    /**
     * Steps run in order: the state transition for stateInt, then the downloading check, then
     * play(). play() reads the state left by both updates.
     */
    override fun onPlaybackStateChanged(stateInt: Int) {
        playerManager.playerHolder.useBlocking(fun(player: Player) {
            when (stateInt) {
                Player.STATE_READY -> playerManager.playerStateLocal.updateLocked {
                    notReadyToMovingToPlaying()
                }
                Player.STATE_BUFFERING -> {
                    playerManager.playerStateLocal.updateLocked {
                        notBufferingToMovingToPlaying()
                    }
                    // Buffering is the point where a live stream at a changed speed may have run
                    // past the edge.
                    resetPlaybackSpeed(player)
                }
                // STATE_ENDED alone is not enough. hasEnded also needs a known duration, a
                // position at its end and no next item.
                Player.STATE_ENDED -> if (hasEnded(player)) {
                    playerManager.handlePlayerEnded()
                }
                Player.STATE_IDLE -> Unit
            }

            // This checks the player's current state, not stateInt, so it runs only for ready or
            // buffering players.
            if (player.playbackState == Player.STATE_READY ||
                player.playbackState == Player.STATE_BUFFERING
            ) {
                playerManager.playerStateLocal.updateLocked {
                    updatePlayingIfDownloadingAndPossible(
                        seekOnLiveStream = { player.seekTo(playerManager.getLiveEdgePosition(player)) },
                        prepare = { player.prepare() }
                    )
                }
            }

            if (playerManager.playerStateLocal.value.inPlayingState()) {
                player.play()
            }
        })
    }

    /**
     * No-op while casting or at normal speed. For live media whose position has passed the live
     * edge, the speed goes back to 1.0 and playback jumps to the default position.
     */
    private fun resetPlaybackSpeed(player: Player) {
        val settingsState = playerManager._settingsState.value

        if (playerManager.playerHolder.isCasting) return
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

    override fun onTracksChanged(tracks: Tracks) {

        // The result is handled as nullable, so track state is only updated when a player comes
        // back.
        val possiblePlayer = playerManager.playerHolder.useBlocking(fun(player: Player): Player? {
            return player
        })

        possiblePlayer?.let {
            playerManager.updateTrackState(it, tracks)
        }
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int
    ) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        // Only pauses from becoming noisy (such as unplugged headphones) or audio focus loss are
        // mirrored into local state. Other reasons are left alone.
        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            playerManager.playerHolder.useBlocking(fun(player: Player) {
                playerManager.playerStateLocal.updateLocked { pauseIfPlayingOrPending(player) }
            })
        }
    }

    /**
     * The error handler computes the new state first. The queue is then re-applied to the player
     * with that state's index and queue.
     */
    private fun handleParserException(error: PlaybackException) {
        playerManager.playerStateLocal.update { state ->
            when (state) {
                PlayerState.Initial -> state
                is PlayerState.Active ->
                    playerManager.errorHandler.handleParseException(state, error).also {
                        playerManager.playerHolder.useBlocking(fun(player: Player) {
                            playerManager.handleQueue(player, it.currentMediaIndex, it.queue)
                        })
                    }
            }
        }
    }

    private fun handleCodecError(cause: MediaCodecVideoDecoderException, error: PlaybackException) {
        playerManager.playerStateLocal.update { state ->
            when (state) {
                PlayerState.Initial -> state
                is PlayerState.Active -> {
                    // The selected video track is read before the error handler changes the state.
                    // It is needed for the compatibility decision.
                    val currentMedia = state.currentMediaItemTracks().selectedVideoTrack()
                    playerManager.errorHandler.handleVideoCodecError(state, cause, error).also {
                        // Compatibility mode is turned on only when the filter service says so for
                        // this track and the decoder's MIME type, which may be null. The queue is
                        // re-applied either way.
                        if (playerManager.formatFilterService.shouldEnableCompatibilityMode(
                                currentMedia,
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
                        playerManager.playerHolder.useBlocking(fun(player: Player) {
                            playerManager.handleQueue(player, it.currentMediaIndex, it.queue)
                        })
                    }
                }
            }
        }
    }
}
