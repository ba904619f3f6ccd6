/*
 * Derives player-facing values from PlayerManagerSettings and the device: a flat SettingsState
 * snapshot, a bundle of analytics reporters, and the display size as a VideoDimension. Each
 * function reads its inputs and returns a new object without keeping any state, so they can be
 * called in any order.
 */
package se.norsazo.player.settings

import android.content.Context
import android.content.res.Configuration.ORIENTATION_LANDSCAPE

import androidx.media3.common.util.Util

import se.norsazo.player.analytics.AnalyticsReporter
import se.norsazo.player.analytics.HelixReporter
import se.norsazo.player.analytics.NielsenReporter
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.state.VideoDimension

/**
 * Arguments are positional up to region, so their order must match SettingsState.Active's
 * constructor exactly; the ninth slot always receives the literal false.
 */
fun getSettingsState(playerManagerSettings: PlayerManagerSettings): SettingsState = playerManagerSettings.let { parameters ->
    val playParameters = parameters.playbackParameters
    val accessibilityParameters = parameters.accessibilityParameters
    val analyticsSettings = parameters.analyticsSettings
    // Inside with, bare names such as autoPlay and region resolve on the playback parameters.
    with(playParameters) {
        SettingsState.Active(
            autoPlay,
            playbackSpeed,
            seekForwardIncrementMillis,
            seekBackIncrementMillis,
            forceLowestBitrate,
            minimumBitrate,
            forceHighestBitrate,
            volume,
            false,
            analyticsSettings?.helixAnalyticsToken,
            accessibilityParameters.preferredAudio,
            accessibilityParameters.preferredVideo,
            accessibilityParameters.preferredText,
            videoDimensions,
            analyticsSettings?.enableHelixReporting ?: true,
            analyticsSettings?.enableNielsenReporting ?: true,
            region = region,
            compatibilityMode = compatibilityMode,
        )
    }
}

fun createReporter(playerSettings: PlayerManagerSettings): AnalyticsReporter {
    return playerSettings.analyticsSettings.let { analyticsSettings ->
        val appSdk = analyticsSettings?.nielsenAppSdk
        // A Nielsen reporter is built only when analytics settings exist and nielsenAppSdk is
        // non-null; otherwise nielsen stays null.
        val nielsen = analyticsSettings?.let { settings ->
            appSdk?.let {
                NielsenReporter(
                    nielsen = appSdk,
                    nielsenChannelName = settings.nielsenChannelName,
                    userId = settings.clientId,
                )
            }
        }
        // A Helix reporter exists only when a tracker is configured.
        val helix = analyticsSettings?.tracker?.let {
            HelixReporter(
                tracker = it,
            )
        }
        // The bundle is always created, even when both reporters are null.
        AnalyticsReporter(
            helixReporter = helix,
            nielsenReporter = nielsen,
        )
    }
}

/**
 * media3's Util.getCurrentDisplayModeSize returns the display size in pixels as x by y.
 */
fun createVideoDimension(context: Context): VideoDimension =
    Util.getCurrentDisplayModeSize(context).let { size ->
        context.resources.configuration.orientation.let { orientation ->
            when {
                // Landscape devices and TVs keep x by y as reported; any other case swaps the
                // values, so a portrait size of 1080 by 2400 becomes VideoDimension(2400, 1080).
                orientation == ORIENTATION_LANDSCAPE -> VideoDimension(size.x, size.y)
                Util.isTv(context) -> VideoDimension(size.x, size.y)
                else -> VideoDimension(size.y, size.x)
            }
        }
    }
