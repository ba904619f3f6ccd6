/*
 * Holds the tuning values for playback: progress polling intervals, seek steps and debounce,
 * bitrate and codec limits, volume and speed, manifest preferences and the API environment. Every
 * field has a default, but videoApiUserAgent defaults to an empty string, which the init block
 * rejects, so callers must always pass one. Any broken rule throws IllegalArgumentException at
 * construction, and copy() runs the same checks.
 */
package se.norsazo.player.settings

import androidx.media3.common.Player
import java.util.UUID
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.state.VideoDimension

/**
 * Each instance built without a mediaSessionId gets a new random UUID string, while copy() keeps
 * the existing one.
 */
data class PlaybackParameterSettings(
    val progressUpdateDelayMillis: Long = 250,
    val progressUpdateDelayChromecastMillis: Long = 2000,
    val restartMediaThresholdMillis: Long = 2000,
    val seekBackIncrementMillis: Long = SettingsState.BACKWARD_INCREMENT_DEFAULT,
    val seekForwardIncrementMillis: Long = SettingsState.FORWARD_INCREMENT_DEFAULT,
    val seekDebounceMillis: Long = 100,
    val forceLowestBitrate: Boolean = false,
    val minimumBitrate: Int = SettingsState.MINIMUM_BITRATE,
    val forceHighestBitrate: Boolean = false,
    val deviceVolumeControlEnabled: Boolean = false,
    val volume: Float = SettingsState.DEFAULT_MAX_VOLUME,
    val playbackSpeed: Float = SettingsState.PLAYBACK_SPEED_NORMAL,
    val videoDimensions: VideoDimension = VideoDimension(640, 360),
    val autoPlay: Boolean = true,
    val shouldResetOnEnd: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val seekToDefaultPositionOnResume: Boolean = false,
    val dittoEnvironment: DittoEnvironment? = null,
    val apiEnvironment: ApiEnvironment = ApiEnvironment.getProduction(),
    val videoApiUserAgent: String = "",
    val blacklistCodecs: Set<String> = setOf(),
    val vodManifestPriorityList: Set<ManifestType> = ManifestType.preferredVodManifestPriorityList,
    val liveManifestPriorityList: Set<ManifestType> = ManifestType.preferredLiveManifestPriorityList,
    val mediaSessionId: String = UUID.randomUUID().toString(),
    val handleAudioFocus: Boolean = true,
    val compatibilityMode: Boolean = false,
    val region: String? = null,
) {

    init {
        // The VOD set needs at least one DASH and at least one HLS entry; their order is not
        // checked.
        require(
            vodManifestPriorityList.any { it is ManifestType.DashManifestType } &&
                vodManifestPriorityList.any { it is ManifestType.HlsManifestType },
        ) { "Must have one HLS and one DASH manifest type in preferredVodManifestPriorityList" }
        // Live playback only requires an HLS entry; DASH entries may be present but are optional.
        require(liveManifestPriorityList.any { it is ManifestType.HlsManifestType }) { "Must have one HLS type in preferredLiveManifestPriorityList" }
        require(videoApiUserAgent.isNotEmpty()) { "videoApiUserAgent must be set" }
        // Zero fails as well as negatives; the Chromecast delay is not checked here.
        require(progressUpdateDelayMillis > 0) { "progressUpdateDelayMillis must be positive ($progressUpdateDelayMillis)" }
        require(restartMediaThresholdMillis > 0) { "restartTrackThresholdMillis must be positive ($restartMediaThresholdMillis)" }
    }

    companion object {
        /**
         * A non-empty value that satisfies the videoApiUserAgent rule.
         */
        const val DEMO_USER_AGENT = "Player-Android-Mobile-Demo"

        //This is a gap to the end
        const val SEEK_END_OFFSET = 5000L
    }
}
