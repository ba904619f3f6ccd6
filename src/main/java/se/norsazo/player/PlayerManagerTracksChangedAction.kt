package se.norsazo.player

import androidx.media3.common.Player

/**
 * Returns the player unchanged and updates no state.
 */
private data object PlayerManagerTracksChangedAction : (Player) -> Player {
    override fun invoke(player: Player): Player = player
}
