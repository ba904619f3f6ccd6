package se.norsazo.player

import androidx.media3.common.Player
import se.norsazo.player.common.model.state.PlayerState

private class PlayerManagerCodecErrorAction(
    private val manager: PlayerManager, private val playerState: PlayerState.Active
) : (Player) -> Unit {
    override fun invoke(player: Player) {
        // The same queue and index are reloaded, resuming from the last known progress instead of
        // the start.
        player.clearMediaItems()
        manager.handleQueue(
            player = player,
            currentIndex = playerState.currentMediaIndex,
            queue = playerState.queue,
            startPositionMs = manager.progressState.value.progressMillis(),
        )
    }
}
