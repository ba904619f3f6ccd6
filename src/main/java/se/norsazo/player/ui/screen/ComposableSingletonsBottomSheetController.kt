package se.norsazo.player.ui.screen

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$BottomSheetControllerKt` {
    /**
     * Built once and shared, so every use gets this same lambda.
     */
    val `lambda-1`: @Composable () -> Unit = {
        PlaybackSpeedList()
    }
}
