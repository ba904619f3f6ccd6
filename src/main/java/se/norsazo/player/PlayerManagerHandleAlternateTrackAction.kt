package se.norsazo.player

import androidx.media3.common.Player
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.state.SettingsState

private class PlayerManagerHandleAlternateTrackAction(
    private val settingsState: SettingsState,
    private val manager: PlayerManager,
    private val updatedState: PlayerState.Active,
    private val progressState: ProgressState,
) : (Player) -> Unit {
    override fun invoke(player: Player) {
        // The playlist is cleared first so the queue is rebuilt from scratch. Settings are applied
        // before the queue loads.
        player.clearMediaItems()
        // Settings still in Initial are skipped.
        if (settingsState is SettingsState.Active) {
            manager.handlePlaybackSettings(player, settingsState)
        }
        // Playback resumes at the current progress.
        manager.handleQueue(
            player = player,
            currentIndex = updatedState.currentMediaIndex,
            queue = updatedState.queue,
            startPositionMs = progressState.progressMillis()
        )
    }
}
