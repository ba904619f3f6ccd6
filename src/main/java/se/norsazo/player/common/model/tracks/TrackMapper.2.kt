package se.norsazo.player.common.model.tracks

import java.util.Locale
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.util.bitwiseContains
import se.norsazo.player.common.util.bitwiseIsMain

val SWEDISH_LOCALE = Locale("sv")

fun String?.toLanguageNameInSwedish(): String {
    if (this != null) {
        val languageName = Locale.forLanguageTag(this).getDisplayName(SWEDISH_LOCALE)
        return languageName.replaceFirstChar { it.uppercase() }
    }

    // A null tag yields this Swedish word for "unknown".
    return "Okänd"
}

fun reDetermineAudioTrack(
    settingsState: SettingsState?,
    videoTracks: List<Track.VideoTrack>,
    audioTracks: List<Track.AudioTrack>
): List<Track.AudioTrack> {
    settingsState?.determinePreferredAudio(videoTracks, audioTracks)?.let {
        val audioTrack = getBestMatchingAudioTrack(it.languageCode, it.roleFlag, audioTracks)
        // Every track with the matched language whose roles contain the matched roles is selected,
        // so several can end up selected. With no match, the list is returned unchanged.
        return audioTrack?.let { track ->
            audioTracks.map { audio ->
                audio.copy(isSelected = audio.languageCode == track.languageCode && audio.roleFlags.bitwiseContains(track.roleFlags))
            }
        } ?: audioTracks
    }

    return audioTracks
}

fun sideLoadVideoTracks(
    videoTracks: List<Track.VideoTrack>,
    settingsState: SettingsState?,
    currentTracks: AvailableTracks?
): List<Track.VideoTrack> {
    val updatedTracks = videoTracks
        .map { video ->
            if (video.roleFlags.bitwiseIsMain()) {
                video.copy(
                    isSelected = settingsState?.preferredVideo?.roleFlag?.bitwiseIsMain() == true
                )
            } else {
                video.copy(
                    isSelected = video.roleFlags.bitwiseContains(settingsState?.preferredVideo?.roleFlag
                        ?: -1)
                )
            }
        }.toMutableList()

    val selectedAlternateVideoTrack = updatedTracks.firstOrNull { it.isAlternateTrack && it.isSelected }

    return if (selectedAlternateVideoTrack != null) {
        val mainVideoTrack = updatedTracks.firstOrNull { it.roleFlags.bitwiseIsMain() }
        val sideLoadedMainTrack = currentTracks?.alternateTracks
            ?.filterIsInstance<Track.VideoTrack>()
            ?.firstOrNull { it.roleFlags.bitwiseIsMain() }

        // The main track is swapped for the side-loaded main only while an alternate track is
        // selected. The swapped-in track is inserted first even if no main track existed.
        if (sideLoadedMainTrack != null && mainVideoTrack?.id != selectedAlternateVideoTrack.id) {
            mainVideoTrack?.let { updatedTracks.remove(it) }

            updatedTracks.add(
                0,
                sideLoadedMainTrack.copy(
                    isSelected = settingsState?.preferredVideo?.roleFlag?.bitwiseIsMain() == true
                )
            )
        }
        updatedTracks
    } else {
        updatedTracks
    }
}

fun MutableList<Track.VideoTrack>.addAlternateVideoTracks(
    currentTracks: AvailableTracks?,
    addMainTrack: Boolean
) {
    currentTracks?.alternateTracks?.filterIsInstance<Track.VideoTrack>()?.forEach { alternate ->
        val alternateIsSE = addMainTrack && alternate.roleFlags.bitwiseIsMain() && none { it.roleFlags.bitwiseIsMain() }
        if (alternateIsSE) {
            add(alternate)
        } else if (none { it.roleFlags.bitwiseContains(alternate.roleFlags) } && !alternate.roleFlags.bitwiseIsMain()) {
            add(alternate)
        }
    }
}

fun MutableList<Track.AudioTrack>.addAlternateAudioTracks(currentTracks: AvailableTracks?) {
    currentTracks?.alternateTracks?.filterIsInstance<Track.AudioTrack>()?.forEach { alternate ->
        if (none { it.languageCode?.equals(alternate.languageCode, true) == true }) {
            add(alternate)
        }
    }
}

fun getBestMatchingTextTrack(
    preferredLanguage: String?,
    preferredRole: Int,
    availableTracks: List<Track>
): Track? {
    if (!preferredLanguage.isNullOrEmpty()) {
        val preferredTextTrack = availableTracks.firstOrNull { track ->
            track.languageCode.contentEquals(preferredLanguage, true) && track.roleFlags == preferredRole
        }
        if (preferredTextTrack != null) {
            return preferredTextTrack
        }

        // Role flag 64 relaxes the match: any track in the preferred language is accepted,
        // ignoring its other role flags.
        if (preferredRole.bitwiseContains(64)) {
            val fallbackText = availableTracks.firstOrNull { track ->
                track.languageCode.contentEquals(preferredLanguage, true)
            }
            if (fallbackText != null) {
                return fallbackText
            }
        }
    }

    // The Swedish fallback skips tracks carrying role flag 64. If there is none, the subtitle-off
    // entry is used, and null is returned if that is not in the list.
    val fallbackText = availableTracks.firstOrNull {
        it.languageCode.contentEquals("sv", true) && !it.roleFlags.bitwiseContains(64)
    }

    return fallbackText
        ?: availableTracks.firstOrNull { it.id == Track.SubtitleTrack.subtitleOff.id }
}

fun getBestMatchingAudioTrack(
    preferredLanguage: String?,
    preferredRole: Int,
    availableTracks: List<Track>
): Track? {
    // Order of preference: language and role, then language only, then role only, then main. Null
    // or empty language goes straight to Swedish.
    if (!preferredLanguage.isNullOrEmpty()) {
        val preferredAudioTrack = availableTracks.firstOrNull { track ->
            track.languageCode.contentEquals(preferredLanguage, true) && track.roleFlags.bitwiseContains(preferredRole)
        }
        if (preferredAudioTrack != null) {
            return preferredAudioTrack
        }

        val fallbackLanguage = availableTracks.firstOrNull { track ->
            track.languageCode.contentEquals(preferredLanguage, true)
        }
        if (fallbackLanguage != null) {
            return fallbackLanguage
        }

        val fallbackRoles = availableTracks.firstOrNull { track ->
            track.roleFlags.bitwiseContains(preferredRole)
        }
        if (fallbackRoles != null) {
            return fallbackRoles
        }

        // A main preferred role returns here even when no main track exists, so the Swedish
        // fallback below is never reached for it.
        if (preferredRole.bitwiseIsMain()) {
            val fallbackMainTrack = availableTracks.firstOrNull { track ->
                track.roleFlags.bitwiseIsMain()
            }
            return fallbackMainTrack
        }
    }

    val fallbackSE = availableTracks.firstOrNull { track ->
        track.languageCode.contentEquals("sv", true)
    }

    return fallbackSE
}

fun getBestMatchingVideoTrack(
    preferredRole: Int,
    availableTracks: List<Track.VideoTrack>
): Track.VideoTrack? {
    return availableTracks.firstOrNull { track ->
        track.roleFlags.bitwiseContains(preferredRole)
    } ?: availableTracks.firstOrNull { track ->
        track.roleFlags.bitwiseIsMain()
    }
}

fun determineBestMatchingTracks(
    currentTracks: AvailableTracks,
    settingsState: SettingsState,
    onBestMatchingText: (Track) -> Unit,
    onBestMatchingAudio: (Track) -> Unit,
    onBestMatchingVideo: (Track.VideoTrack) -> Unit
) {
    val preferredText = settingsState.preferredText
    getBestMatchingTextTrack(
        preferredText.languageCode,
        preferredText.roleFlag,
        currentTracks.textTracks
    )?.let {
        // Each callback runs only when a match was found, in the order text, audio, video.
        onBestMatchingText.invoke(it)
    }

    val preferredAudio = settingsState.preferredAudio
    getBestMatchingAudioTrack(
        preferredAudio.languageCode,
        preferredAudio.roleFlag,
        currentTracks.audioTracks
    )?.let {
        onBestMatchingAudio.invoke(it)
    }

    getBestMatchingVideoTrack(
        settingsState.preferredVideo.roleFlag,
        currentTracks.videoTracks
    )?.let {
        onBestMatchingVideo.invoke(it)
    }
}
