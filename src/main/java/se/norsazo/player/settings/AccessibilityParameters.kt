package se.norsazo.player.settings

import se.norsazo.player.common.model.state.AudioPreference
import se.norsazo.player.common.model.state.TextPreference
import se.norsazo.player.common.model.state.VideoPreference

/**
 * Defaults ask for Swedish audio and text; fields are mutable so preferences can be changed in
 * place.
 */
data class AccessibilityParameters(
    var preferredAudio: AudioPreference = AudioPreference("sv", 1),
    var preferredText: TextPreference = TextPreference("sv", 64),
    var preferredVideo: VideoPreference = VideoPreference(1)
)
