/*
 * Bundles analytics options: an optional tracker, a Nielsen SDK with its channel and IDs,
 * reporting switches, a position update interval and exit-event behaviour.
 */
package se.norsazo.player.settings

import com.nielsen.app.sdk.AppSdk
import se.norsazo.datacollector.Tracker
import se.norsazo.player.logging.ClientLogger

/**
 * Every field has a default, so callers set only what they need; both reporting switches default
 * to true and position updates to 1000 ms.
 */
data class AnalyticsSettings(
    val tracker: Tracker? = null,
    val nielsenAppSdk: AppSdk? = null,
    val nielsenChannelName: String? = null,
    val clientId: String? = null,
    val helixAnalyticsToken: String? = null,
    val positionUpdateMillis: Long = 1000,
    val enableHelixReporting: Boolean = true,
    val enableNielsenReporting: Boolean = true,
    val clientLogger: ClientLogger? = null,
    val sendExitEventOnDestroy: Boolean = true
)
