package se.norsazo.player

import androidx.media3.common.Player
import kotlinx.coroutines.flow.updateAndGet
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerState

private class PlayerManagerPlayWhenReadyAction(
    private val manager: PlayerManager,
) : (Player) -> PlayerState {
    override fun invoke(player: Player): PlayerState {
        return manager.playerStateLocal.updateAndGet { controllerState ->
            when (controllerState) {
                // Initial is left unchanged.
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
    }
}
