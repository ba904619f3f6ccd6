/*
 * Describes an audio track choice by optional language code, role bit flags and optional id, and
 * classifies it by checking role flags and language-code suffixes. The main-track check compares
 * the whole value with a fixed Swedish default.
 */
package se.norsazo.player.common.model.state

import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.util.bitwiseContains

data class AudioPreference(
    val languageCode: String? = null,
    val roleFlag: Int,
    val id: String? = null,
) {
    // 512: role flag for an audio track that describes the video
    fun isAudioDescribed() = roleFlag.bitwiseContains(AvailableTracks.ROLE_FLAG_DESCRIBES_VIDEO) || languageCode?.contains("-x-ad") == true

    fun isSpokenCaptions() = languageCode?.contains("-x-tal") == true || languageCode?.contains("-tal") == true

    fun isClearSpeech() = languageCode?.contains("-x-tydligaretal") == true

    /**
     * Data class equality compares all three fields, so a track with an id set, or any other role
     * flags, is not the main track.
     */
    fun isMainTrack() = this == mainTrack

    companion object {
        // Role flag 1 marks the main track
        val mainTrack: AudioPreference = AudioPreference("sv", AvailableTracks.ROLE_FLAG_MAIN)
    }
}
