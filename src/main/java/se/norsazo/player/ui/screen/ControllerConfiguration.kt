package se.norsazo.player.ui.screen

import android.os.Build

/**
 * Configuration of the player controller.
 *
 * @property showSettingsAutoPlay If the "autoplay" setting will be displayed in the settings menu
 * @property showSettingsLimitDataRate If the "limit data rate" setting will be displayed in the settings menu
 * @property showPlaybackSpeed If the "playback speed" option will be displayed in the settings menu
 * @property pipModeEnabled If the the player will have the possibility to enter Picture-in-picture mode.
 */
data class ControllerConfiguration(
    val showSettingsAutoPlay: Boolean = true,
    val showSettingsLimitDataRate: Boolean = true,
    val showPlaybackSpeed: Boolean = true,
    var pipModeEnabled: Boolean = false,
) {
    /**
     * Picture-in-picture is forced off on API levels up to and including N, whatever was passed
     * in; copy() also runs this check.
     */
    init {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            pipModeEnabled = false
        }
    }
}
