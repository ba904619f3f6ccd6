package se.norsazo.player.ui.screen

import androidx.compose.runtime.Composable

/**
 * Base class for the screens being swappable by [BottomSheetController].
 */
open class BottomSheetScreen(val screen: ModalScreen, val content: @Composable () -> Unit) {
    /**
     * Fully qualified so the call reaches the top-level composable, not this nested object.
     */
    object PlaybackSpeed : BottomSheetScreen(
        ModalScreen.PlaybackSpeed,
        content = { se.norsazo.player.ui.screen.PlaybackSpeed() }
    )
}
