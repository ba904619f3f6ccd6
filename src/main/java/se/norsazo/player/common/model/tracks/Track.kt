/*
 * Models the audio, subtitle and video tracks a player exposes as one sealed interface with three
 * data classes that share id, language, role flags, label and selection state. Each kind converts
 * itself into its matching preference object and builds an analytics string. Video tracks also
 * pick a display refresh rate from the frame rate of their selected format.
 */
package se.norsazo.player.common.model.tracks

import se.norsazo.player.common.model.state.AudioPreference
import se.norsazo.player.common.model.state.TextPreference
import se.norsazo.player.common.model.state.VideoPreference
import se.norsazo.player.common.util.bitwiseContains

sealed interface Track {
    val id: String?
    val languageCode: String?
    val roleFlags: Int
    val label: String?
    val isSelected: Boolean

    data class AudioTrack(
        override val id: String?,
        override val roleFlags: Int,
        override val languageCode: String? = null,
        override val label: String? = null,
        val bitrate: Int = 0,
        override val isSelected: Boolean = false,
        val codecs: String? = null,
        val isAlternateTrack: Boolean = false
    ) : Track {
        /**
         * Carries only language, role flags and id into the preference, dropping label, bitrate
         * and codecs.
         */
        fun toPreferredAudio() = AudioPreference(languageCode, roleFlags, id)
        /**
         * A null label gives an empty string instead of null.
         */
        fun analyticsString() = label?.lowercase() ?: ""
    }

    data class SubtitleTrack(
        override val id: String?,
        override val languageCode: String?,
        override val roleFlags: Int,
        override val label: String?,
        override val isSelected: Boolean = false
    ) : Track {
        fun toPreferredText() = TextPreference(languageCode, roleFlags, id)
        fun analyticsString() = label?.lowercase() ?: ""

        companion object {
            const val ROLE_FLAG_OFF = 0
            /**
             * Shared sentinel entry for turning subtitles off, with id "-1", no language and zero
             * role flags.
             */
            val subtitleOff = SubtitleTrack(
                id = "-1",
                languageCode = null,
                roleFlags = ROLE_FLAG_OFF,
                label = "Av",
                isSelected = false
            )
        }
    }

    data class VideoTrack(
        override val id: String?,
        override val roleFlags: Int,
        override val languageCode: String? = null,
        override val label: String? = null,
        override val isSelected: Boolean = false,
        val videoFormatList: List<VideoFormat> = ArrayList(),
        val isAlternateTrack: Boolean = false
    ) : Track {
        fun toPreferredVideo() = VideoPreference(roleFlags, id)

        /**
         * Uses the first format marked selected. An empty list or no selected format yields a null
         * frame rate, which falls back to 50.
         */
        fun preferredRefreshRate() = determineRefreshRate(videoFormatList.firstOrNull { it.selected }?.frameRate)

        private fun determineRefreshRate(frameRate: Float?) =
            frameRate?.let {
                // Order matters: exactly 50 is matched before the 29 to 60 range, which also
                // contains it. Traced: 25 gives 50, 30 or 59.94 gives 60, 50 gives 50, 120 gives
                // 50.
                when {
                    it == PREFERRED_REFRESH_RATE -> PREFERRED_REFRESH_RATE
                    it in 29.0f..60.0f -> HIGH_REFRESH_RATE
                    else -> PREFERRED_REFRESH_RATE
                }
            } ?: PREFERRED_REFRESH_RATE

        /**
         * Hand-written, so it leaves out isAlternateTrack, which the generated data class toString
         * would include.
         */
        override fun toString(): String =
            "VideoTrack(id=$id, languageCode=$languageCode, roleFlags=$roleFlags, label=$label, " +
                "isSelected=$isSelected, videoFormatList=$videoFormatList)"

        /**
         * Same first-selected lookup as preferredRefreshRate, returning null when no format is
         * selected.
         */
        fun selectedVideoFormat() = videoFormatList.firstOrNull { it.selected }

        // 256 is the sign language role flag
        fun analyticsString() = if (roleFlags.bitwiseContains(AvailableTracks.ROLE_FLAG_SIGN)) "teckensprak" else "orginal"

        companion object {
            const val PREFERRED_REFRESH_RATE = 50f
            const val HIGH_REFRESH_RATE = 60f
        }

        /**
         * One encoding of a video track; its selected flag decides which format the lookups above
         * return.
         */
        data class VideoFormat(
            val id: String?,
            val index: Int,
            val width: Int,
            val height: Int,
            val frameRate: Float,
            val pixelWidthHeightRatio: Float,
            val bitrate: Int,
            val mimeType: String?,
            val codecs: String?,
            val selected: Boolean = false
        ) {
            override fun toString(): String =
                "VideoFormat(id=$id, index=$index, width=$width, height=$height, frameRate=$frameRate, " +
                    "pixelWidthHeightRatio=$pixelWidthHeightRatio, bitrate=$bitrate, mimeType=$mimeType, " +
                    "selected=$selected, codec=$codecs)"
        }
    }
}
