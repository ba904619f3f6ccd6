package se.norsazo.player

import androidx.media3.common.Player
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
import kotlinx.coroutines.flow.updateAndGet
import se.norsazo.player.common.model.state.PlayerState

private class PlayerManagerMediaItemTransitionAction(
    private val manager: PlayerManager,
    private val reason: Int,
) : (Player) -> PlayerState {
    override fun invoke(player: Player): PlayerState {
        // Returns the state as it is after the atomic update.
        return manager.playerStateLocal.updateAndGet { controllerState ->
            when (controllerState) {
                // Initial has no index to update, so it is returned unchanged.
                PlayerState.Initial -> controllerState
                is PlayerState.Active -> controllerState.copy(
                    currentMediaIndex = when (reason) {
                        // Only automatic advances read the index from the player. Seeks, playlist
                        // changes, repeats and unknown reasons keep the stored index unchanged.
                        MEDIA_ITEM_TRANSITION_REASON_AUTO -> manager.getCurrentMediaIndex(player = player)
                        MEDIA_ITEM_TRANSITION_REASON_SEEK,
                        MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED,
                        MEDIA_ITEM_TRANSITION_REASON_REPEAT -> controllerState.currentMediaIndex

                        else -> controllerState.currentMediaIndex
                    }
                )
            }
        }
    }
}
