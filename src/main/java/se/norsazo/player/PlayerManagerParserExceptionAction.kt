package se.norsazo.player

import androidx.media3.common.Player
import se.norsazo.player.common.model.state.PlayerState

private class PlayerManagerParserExceptionAction(
    private val manager: PlayerManager, private val playerState: PlayerState
) : (Player) -> Unit {
    override fun invoke(player: Player) {
        // The queue is rebuilt from scratch at the current index, resuming where progress last
        // stood.
        player.clearMediaItems()
        manager.handleQueue(
            player = player,
            currentIndex = playerState.currentMediaIndex,
            queue = playerState.queue,
            startPositionMs = manager.progressState.value.progressMillis(),
        )
    }
}
