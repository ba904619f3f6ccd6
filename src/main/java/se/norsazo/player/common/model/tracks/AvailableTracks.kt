/*
 * Groups the subtitle, video, audio and alternate tracks of the current media, and answers player
 * questions about them. Role flags are single-bit values combined with OR. The selected-track
 * helpers return the first track marked isSelected, or null if there is none.
 */
package se.norsazo.player.common.model.tracks

data class AvailableTracks(
    val textTracks: List<Track.SubtitleTrack> = emptyList(),
    val videoTracks: List<Track.VideoTrack> = emptyList(),
    val audioTracks: List<Track.AudioTrack> = emptyList(),
    val alternateTracks: List<Track> = emptyList()
) {
    /**
     * Any flag value above ROLE_FLAG_MAIN counts, so 0x01 alone is false, while 0x03 (main plus
     * alternate) or 0x100 is true.
     */
    fun hasVideoAlt() = videoTracks.any { it.roleFlags > ROLE_FLAG_MAIN }

    fun hasAudioAlt() = audioTracks.any { it.roleFlags > ROLE_FLAG_MAIN }

    /**
     * True only for two or more tracks, so a single audio track does not count as a choice.
     */
    fun hasAudioTracks() = audioTracks.isNotEmpty() && audioTracks.size > 1

    fun hasVideoTracks() = videoTracks.isNotEmpty() && videoTracks.size > 1

    fun hasTextTracks() = textTracks.isNotEmpty()

    fun selectedTextTrack() = textTracks.find { it.isSelected }

    fun selectedAudioTrack() = audioTracks.find { it.isSelected }

    fun selectedVideoTrack() = videoTracks.find { it.isSelected }

    /**
     * Also true when tracks exist but none offer a choice, for example one audio and one video
     * track with no subtitles.
     */
    fun isNotLoaded() = this == notLoaded || (!hasAudioTracks() && !hasVideoTracks() && !hasTextTracks())

    // A selected subtitle track with id "-1" means subtitles are turned off
    fun isSubtitleOff() = textTracks.any { it.isSelected && it.id == "-1" }

    fun hasAnyTracks() = hasAudioTracks() || hasVideoTracks() || hasTextTracks()

    companion object {
        val notLoaded = AvailableTracks()

        const val ROLE_FLAG_OFF: Int = 0x00
        const val ROLE_FLAG_MAIN: Int = 0x01
        const val ROLE_FLAG_ALTERNATE: Int = 0x02
        const val ROLE_FLAG_SUPPLEMENTARY: Int = 0x04
        const val ROLE_FLAG_COMMENTARY: Int = 0x08
        const val ROLE_FLAG_DUB: Int = 0x10
        const val ROLE_FLAG_EMERGENCY: Int = 0x20
        const val ROLE_FLAG_CAPTION: Int = 0x40
        const val ROLE_FLAG_SUBTITLE: Int = 0x80
        const val ROLE_FLAG_SIGN: Int = 0x100
        const val ROLE_FLAG_DESCRIBES_VIDEO: Int = 0x200
        const val ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND: Int = 0x400
        const val ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY: Int = 0x800
        const val ROLE_FLAG_TRANSCRIBES_DIALOG: Int = 0x1000
        const val ROLE_FLAG_EASY_TO_READ: Int = 0x2000
        const val ROLE_FLAG_TRICK_PLAY: Int = 0x4000
    }
}
