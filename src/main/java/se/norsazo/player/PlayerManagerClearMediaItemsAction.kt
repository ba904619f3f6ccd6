package se.norsazo.player

import androidx.media3.common.Player

/**
 * Stateless, so one shared object serves every call.
 */
private data object PlayerManagerClearMediaItemsAction : (Player) -> Unit {
    override fun invoke(
        player: Player,
    ) {
        player.clearMediaItems()
        player.clearVideoSurface()
    }
}
