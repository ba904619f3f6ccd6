package se.norsazo.player

import androidx.media3.common.Player
import androidx.media3.common.Player.STATE_BUFFERING
import androidx.media3.common.Player.STATE_READY
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.SettingsState

private class PlayerManagerPlaybackStateAction(
    private val stateInt: Int,
    private val listener: PlayerManagerPlayerEventListener,
    private val manager: PlayerManager,
) : (Player) -> Unit {
    override fun invoke(player: Player) {
        // Speed is reset each time buffering starts, before the state flags change.
        if (stateInt == STATE_BUFFERING) {
            listener.resetPlaybackSpeed(player)
        }
        // updatedState holds the value after the update and is used below to inspect the current
        // item.
        val updatedState = manager.playerStateLocal.updateAndGet { controllerState ->
            when (controllerState) {
                PlayerState.Initial -> controllerState
                is PlayerState.Active -> {
                    // isBuffering is recomputed on every state change, so any other state clears
                    // it. Casting is re-read from the holder each time.
                    controllerState.copy(
                        isBuffering = stateInt == STATE_BUFFERING,
                        isCasting = manager.playerHolder.isCasting()
                    )
                }
            }
        }
        // Live data is taken from the player only once it is ready.
        if (stateInt == STATE_READY) {
            manager.overwriteLiveFromPlayer(player = player)
            if (updatedState.currentMediaItem().isChannel()) {
                // channels always play at normal speed
                manager._settingsState.update { settingsState ->
                    when (settingsState) {
                        SettingsState.Initial -> settingsState
                        is SettingsState.Active -> settingsState.copy(
                            playbackSpeed = 1f
                        )
                    }
                }
            }
        }
        // An ended player is marked Paused, independent of the READY and BUFFERING handling above.
        if (listener.hasEnded(player)) {
            manager.playerStateLocal.update { controllerState ->
                when (controllerState) {
                    PlayerState.Initial -> controllerState
                    is PlayerState.Active -> controllerState.copy(
                        playback = Playback.Paused
                    )
                }
            }
        }
    }
}
