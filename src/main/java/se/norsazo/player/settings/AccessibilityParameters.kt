/*
 * Holds the audio, text and video track preferences; audio and text default to "sv" with the main
 * and caption role flags, and video defaults to the main role.
 */
package se.norsazo.player.settings

import se.norsazo.player.common.model.state.AudioPreference
import se.norsazo.player.common.model.state.TextPreference
import se.norsazo.player.common.model.state.VideoPreference
import se.norsazo.player.common.model.tracks.AvailableTracks

/**
 * Fields are var, so a holder can change a preference in place without copying.
 */
data class AccessibilityParameters(
    var preferredAudio: AudioPreference = AudioPreference("sv", AvailableTracks.ROLE_FLAG_MAIN),
    var preferredText: TextPreference = TextPreference("sv", AvailableTracks.ROLE_FLAG_CAPTION),
    var preferredVideo: VideoPreference = VideoPreference(AvailableTracks.ROLE_FLAG_MAIN)
)
