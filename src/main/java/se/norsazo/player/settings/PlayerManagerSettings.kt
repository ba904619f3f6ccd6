/*
 * Holds the grouped settings a player manager is built from, plus a Builder that collects them.
 * Each setter returns the builder through apply, so calls chain in any order. build must come
 * last: it checks the user agent, then fills any unset playback, accessibility or load-control
 * group with its default instance. Analytics and cast settings stay optional and may remain null.
 */
package se.norsazo.player.settings

class PlayerManagerSettings(
    val playbackParameters: PlaybackParameterSettings,
    val accessibilityParameters: AccessibilityParameters,
    val loadControlSettings: LoadControlSettings,
    val analyticsSettings: AnalyticsSettings? = null,
    val castSettings: CastSettings? = null,
) {
    /**
     * Fields start as null so build can tell an unset group from one that was explicitly set.
     */
    class Builder {
        private var playbackParameters: PlaybackParameterSettings? = null
        private var accessibilityParameters: AccessibilityParameters? = null
        private var loadControlSettings: LoadControlSettings? = null
        private var analyticsSettings: AnalyticsSettings? = null
        private var castSettings: CastSettings? = null

        fun setPlaybackParameters(playbackParameters: PlaybackParameterSettings) =
            apply { this.playbackParameters = playbackParameters }

        fun setAccessibilityParameters(accessibilityParameters: AccessibilityParameters) =
            apply { this.accessibilityParameters = accessibilityParameters }

        fun setLoadControlSettings(loadControlSettings: LoadControlSettings) =
            apply { this.loadControlSettings = loadControlSettings }

        /**
         * Takes a nullable value, so passing null clears analytics settings that were set earlier.
         */
        fun setAnalyticsSettings(analyticsSettings: AnalyticsSettings?) =
            apply { this.analyticsSettings = analyticsSettings }

        fun setCastSettings(castSettings: CastSettings?) =
            apply { this.castSettings = castSettings }

        /**
         * require throws IllegalArgumentException with this message when playbackParameters was
         * never set or its videoApiUserAgent is null or empty, so a valid build needs
         * setPlaybackParameters with a non-empty agent.
         */
        fun build() = require(!playbackParameters?.videoApiUserAgent.isNullOrEmpty()) {
            "videoApiUserAgent must be set"
        }.let {
            // Only the three required groups fall back to defaults; analyticsSettings and
            // castSettings pass through unchanged, null included.
            PlayerManagerSettings(
                playbackParameters = playbackParameters ?: PlaybackParameterSettings(),
                accessibilityParameters = accessibilityParameters ?: AccessibilityParameters(),
                loadControlSettings = loadControlSettings ?: LoadControlSettings(),
                analyticsSettings = analyticsSettings,
                castSettings = castSettings,
            )
        }
    }
}
