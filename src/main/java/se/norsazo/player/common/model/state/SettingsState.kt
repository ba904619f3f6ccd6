/*
 * Holds the player's configurable settings. Initial supplies fixed defaults, and Active carries
 * values chosen by the caller, with defaults for the bitrate floor, reporting flags, UI mode,
 * region and compatibility mode. Shared helpers read the UI mode and playback speed. They also
 * choose the audio preference from the current tracks, using the two list extensions at the bottom
 * of the file. Those extensions look for a selected sign-interpreted alternate video track and for
 * an audio-described alternate audio track.
 */
package se.norsazo.player.common.model.state

import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.Track

@Suppress("TooManyFunctions")
sealed interface SettingsState {
    val autoPlay: Boolean
    val playbackSpeed: Float
    val seekForwardIncrement: Long
    val seekBackwardIncrement: Long
    val forceLowestBitrate: Boolean
    val minimumBitrate: Int
    val forceHighestBitrate: Boolean
    val volume: Float
    val muted: Boolean
    val helixAnalyticsToken: String?
    val preferredAudio: AudioPreference
    val preferredVideo: VideoPreference
    val preferredText: TextPreference
    val videoDimensions: VideoDimension
    val enableHelixReporting: Boolean
    val enableNielsenReporting: Boolean
    val uiMode: UiMode
    val region: String?
    val compatibilityMode: Boolean

    fun isMuted() = muted

    fun isTv() = uiMode == UiMode.Tv

    fun isAutomotive() = uiMode == UiMode.Automotive

    fun isMobile() = uiMode == UiMode.Mobile

    /**
     * This is an exact float comparison, so only a speed of exactly 1f counts as normal and
     * 1.0001f does not.
     */
    val isNormalPlaybackSpeed get() = playbackSpeed == PLAYBACK_SPEED_NORMAL

    /**
     * True only when determinePreferredAudio picks the main track in place of a different current
     * preference, which signals that the audio selection should be made again.
     */
    fun shouldRedetermineAudioTrack(videoTracks: List<Track.VideoTrack>, audioTracks: List<Track.AudioTrack>) =
        preferredAudio != determinePreferredAudio(videoTracks, audioTracks)

    // Falls back to the main audio track when a sign-interpreted video track is selected
    // and an audio-described alternative exists.
    fun determinePreferredAudio(videoTracks: List<Track.VideoTrack>, audioTracks: List<Track.AudioTrack>): AudioPreference =
        if (videoTracks.hasSelectedSignInterpretedAlternateTrack() &&
            audioTracks.containsAlternateAudioDescribedTrack() &&
            preferredAudio.isAudioDescribed()
        ) {
            AudioPreference.mainTrack
        } else {
            preferredAudio
        }

    /**
     * Fixed defaults: Swedish main-role audio and text, main-role video, zero video dimensions and
     * the mobile UI. Both reporting flags are off here, unlike Active, whose reporting flags
     * default to true.
     */
    data object Initial : SettingsState {
        override val autoPlay = true
        override val playbackSpeed = PLAYBACK_SPEED_NORMAL
        override val seekForwardIncrement = FORWARD_INCREMENT_DEFAULT
        override val seekBackwardIncrement = BACKWARD_INCREMENT_DEFAULT
        override val forceLowestBitrate = false
        override val minimumBitrate = MINIMUM_BITRATE
        override val forceHighestBitrate = false
        override val volume = DEFAULT_MAX_VOLUME
        override val muted = false
        override val helixAnalyticsToken: String? = null
        override val preferredAudio = AudioPreference(languageCode = "sv", roleFlag = AvailableTracks.ROLE_FLAG_MAIN)
        override val preferredVideo = VideoPreference(roleFlag = AvailableTracks.ROLE_FLAG_MAIN)
        override val preferredText = TextPreference(languageCode = "sv", roleFlag = AvailableTracks.ROLE_FLAG_MAIN)
        override val videoDimensions = VideoDimension(width = 0, height = 0)
        override val enableHelixReporting = false
        override val enableNielsenReporting = false
        override val uiMode: UiMode = UiMode.Mobile
        override val region: String? = null
        override val compatibilityMode: Boolean = false
    }

    @Suppress("LongParameterList")
    data class Active(
        override val autoPlay: Boolean,
        override val playbackSpeed: Float,
        override val seekForwardIncrement: Long,
        override val seekBackwardIncrement: Long,
        override val forceLowestBitrate: Boolean,
        override val minimumBitrate: Int = MINIMUM_BITRATE,
        override val forceHighestBitrate: Boolean,
        override val volume: Float,
        override val muted: Boolean,
        override val helixAnalyticsToken: String? = null,
        override val preferredAudio: AudioPreference,
        override val preferredVideo: VideoPreference,
        override val preferredText: TextPreference,
        override val videoDimensions: VideoDimension,
        override val enableHelixReporting: Boolean = true,
        override val enableNielsenReporting: Boolean = true,
        override val uiMode: UiMode = UiMode.Mobile,
        override val region: String? = null,
        override val compatibilityMode: Boolean = false,
    ) : SettingsState {

        /**
         * Forcing the lowest bitrate caps it at minimumBitrate, which is 1,536,000 by default;
         * otherwise the cap is Int.MAX_VALUE. forceHighestBitrate is not read here.
         */
        val maxBitrate: Int
            get() = if (forceLowestBitrate) minimumBitrate else Int.MAX_VALUE
    }

    companion object {
        private const val BITS_PER_KILOBIT = 1_024
        /**
         * 1500 × 1024 = 1,536,000.
         */
        const val MINIMUM_BITRATE = 1_500 * BITS_PER_KILOBIT
        const val MAXIMUM_BITRATE = Int.MAX_VALUE
        const val DEFAULT_LOCALE = "SE"
        const val FORWARD_INCREMENT_DEFAULT = 15_000L
        const val BACKWARD_INCREMENT_DEFAULT = 15_000L
        /**
         * Unlike the other constants, this is a mutable var. Initial copies it into volume when
         * Initial is first initialized, so later changes do not reach Initial.volume.
         */
        var DEFAULT_MAX_VOLUME = 1f
        const val PLAYBACK_SPEED_NORMAL = 1f
    }
}

/**
 * Accepts any Track list, including List<Track.VideoTrack> through List covariance, and ignores
 * entries that are not video tracks; an empty list gives false.
 */
fun List<Track>.hasSelectedSignInterpretedAlternateTrack() =
    any {
        it is Track.VideoTrack &&
            it.isSelected &&
            it.isAlternateTrack &&
            it.toPreferredVideo().isSignInterpreted
    }

/**
 * Audio counterpart of the check above. No selected flag is required here, so any alternate
 * audio-described track counts.
 */
fun List<Track>.containsAlternateAudioDescribedTrack(): Boolean =
    any {
        it is Track.AudioTrack &&
            it.isAlternateTrack &&
            it.toPreferredAudio().isAudioDescribed()
    }
