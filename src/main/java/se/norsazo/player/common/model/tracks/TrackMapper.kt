/*
 * Turns Media3 track groups into an AvailableTracks value of subtitle, video and audio tracks, and
 * picks the tracks that best match the preferences in a SettingsState. getCurrentTracks is the
 * entry point. It collapses text and audio groups by role flags plus language, and merges video
 * groups by role flags. It then folds in the alternate tracks carried by the previous
 * AvailableTracks and sets the isSelected flags from settings. The top-level functions work on
 * track lists that are already built: sideLoadVideoTracks and reDetermineAudioTrack adjust
 * selection, and determineBestMatchingTracks chains the getBestMatching functions and reports one
 * pick per type through callbacks.
 */
package se.norsazo.player.common.model.tracks

import androidx.media3.common.C
import androidx.media3.common.Tracks
import com.google.common.collect.ImmutableList
import se.norsazo.player.common.model.state.SettingsState
import java.util.Locale
import se.norsazo.player.common.util.bitwiseContains
import se.norsazo.player.common.util.bitwiseIsMain

class TrackMapper {

    fun getCurrentTracks(
        groups: ImmutableList<Tracks.Group>?,
        settingsState: SettingsState? = null,
        currentTracks: AvailableTracks? = AvailableTracks.notLoaded,
    ): AvailableTracks {
        // With null or empty groups, the previous tracks are returned unchanged, or notLoaded when
        // there are none, so an empty update does not wipe tracks that are already loaded.
        if (groups.isNullOrEmpty()) {
            return currentTracks ?: AvailableTracks.notLoaded
        }
        val textTracks = getTracks(C.TRACK_TYPE_TEXT, groups, ::textTrack).toMutableList()
        // The subtitleOff entry is prepended only when at least one text track exists, and it is
        // selected exactly when no real text track is selected.
        if (!textTracks.isEmpty()) {
            textTracks.add(
                0,
                Track.SubtitleTrack.subtitleOff.copy(
                    isSelected = textTracks.none { it.isSelected },
                )
            )
        }
        // distinctBy keeps the first track for each label, so subtitleOff at index 0 wins over any
        // track with the same label, and two tracks that share a label collapse into one.
        val finalTextTracks = textTracks.distinctBy { it.label }

        var videoTracks = getVideoTracks(groups)
        // addMainTrack is true here, so a main-role alternate is appended only when the groups
        // produced no main video track.
        videoTracks = videoTracks.toMutableList().apply { addAlternateVideoTracks(currentTracks, true) }
        if (videoTracks.any { it.isAlternateTrack }) {
            videoTracks = sideLoadVideoTracks(videoTracks, settingsState, currentTracks)
        }

        val audioTracks = getTracks(C.TRACK_TYPE_AUDIO, groups, ::audioTrack).toMutableList()
        audioTracks.addAlternateAudioTracks(currentTracks)
        // Selection is rebuilt from settings and not taken from the player: each track whose
        // languageCode equals the preferred audio language is selected, so several roles in one
        // language can all be selected. With a null settingsState, tracks with a null languageCode
        // become selected.
        val selectedAudioTracks = audioTracks.map {
            it.copy(isSelected = settingsState?.preferredAudio?.languageCode == it.languageCode)
        }.sortedBy { it.label }

        // The settings-based selection is kept when some track is selected and settingsState is
        // null or its shouldRedetermineAudioTrack returns false. In every other case,
        // reDetermineAudioTrack chooses the selection.
        val finalAudioTracks =
            if (selectedAudioTracks.any { it.isSelected } && settingsState?.shouldRedetermineAudioTrack(
                    videoTracks,
                    selectedAudioTracks
                )?.not() ?: true
            ) {
                selectedAudioTracks
            } else {
                reDetermineAudioTrack(
                    settingsState,
                    videoTracks,
                    selectedAudioTracks
                )
            }
        // toSet drops equal video tracks before they are sorted by roleFlags, and the previous
        // alternateTracks are passed through so that they remain available to the next call.
        return AvailableTracks(
            finalTextTracks,
            videoTracks.toSet().sortedBy { it.roleFlags },
            finalAudioTracks,
            currentTracks?.alternateTracks ?: emptyList(),
        )
    }

    /**
     * Only format 0 of the group is read. A missing label falls back to the Swedish display name
     * of the language.
     */
    private fun textTrack(group: Tracks.Group): Track.SubtitleTrack {
        val format = group.mediaTrackGroup.getFormat(0)
        return Track.SubtitleTrack(
            format.id,
            format.language,
            format.roleFlags,
            if (format.label.isNullOrEmpty()) format.language.toLanguageNameInSwedish() else format.label!!,
            group.isSelected
        )
    }

    private fun audioTrack(group: Tracks.Group): Track.AudioTrack {
        val format = group.mediaTrackGroup.getFormat(0)
        return Track.AudioTrack(
            format.id,
            format.roleFlags,
            format.language,
            if (format.label.isNullOrEmpty()) format.language.toLanguageNameInSwedish() else format.label!!,
            format.bitrate,
            group.isSelected,
            format.codecs
        )
    }

    /**
     * Tracks are keyed by the string of roleFlags followed by languageCode, so roleFlags 1 with
     * "sv" gives "1sv" and a null language gives "1null". The first group for each key wins, then
     * the first selected group replaces the entry for its key so that the selected variant is the
     * one kept. The result is sorted by languageCode only when it has more than one entry.
     */
    private fun <T : Track> getTracks(
        type: Int,
        groups: ImmutableList<Tracks.Group>?,
        creator: (it: Tracks.Group) -> T
    ): List<T> {
        val map = HashMap<String, T>()
        val list = ArrayList<T>()
        groups?.let {
            val filteredGroups = groups.filter { it.type == type }
            val mappedGroups = filteredGroups.map {
                val track = creator(it)
                if (!map.containsKey("${track.roleFlags}${track.languageCode}")) {
                    map["${track.roleFlags}${track.languageCode}"] = creator(it)
                }
                it
            }
            // If there is a selected group we maybe want to override it
            mappedGroups.firstOrNull { it.isSelected }?.let { group ->
                val track = creator(group)
                map["${track.roleFlags}${track.languageCode}"] = track
            }
        }
        list.addAll(map.values)
        if (list.size > 1) {
            list.sortBy { it.languageCode }
        }
        return list
    }

    /**
     * Groups with equal roleFlags are merged by appending their formats to the first track's
     * format list. The first selected group is then rebuilt on its own, marked selected, and
     * replaces the merged entry for its roleFlags, so its entry holds only that group's formats.
     */
    private fun getVideoTracks(groups: ImmutableList<Tracks.Group>?): List<Track.VideoTrack> {
        val map = HashMap<Int, Track.VideoTrack>()
        val list = ArrayList<Track.VideoTrack>()
        groups?.let {
            val filteredGroups = groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            val mappedGroups = filteredGroups.map {
                val videoTrack = getVideoTrack(it)
                if (map.containsKey(videoTrack.roleFlags)) {
                    (map[videoTrack.roleFlags]?.videoFormatList as? MutableList)?.addAll(videoTrack.videoFormatList)
                } else {
                    map[videoTrack.roleFlags] = videoTrack
                }
                it
            }
            // If there is a selected group we maybe want to override it
            mappedGroups.firstOrNull { it.isSelected }?.let { group ->
                val videoTrack = getVideoTrack(group).copy(isSelected = true)
                map[videoTrack.roleFlags] = videoTrack
            }
        }
        list.addAll(map.values)
        if (list.size > 1) {
            list.sortBy { it.roleFlags }
        }
        return list
    }

    /**
     * Builds one VideoFormat per track in the group, keeping its index and its per-track
     * selection. The track id comes from the track group, while role, language and label come from
     * format 0.
     */
    private fun getVideoTrack(group: Tracks.Group): Track.VideoTrack {
        val videoFormatList: MutableList<Track.VideoTrack.VideoFormat> = mutableListOf()
        for (trackIndex in 0 until group.mediaTrackGroup.length) {
            val format = group.mediaTrackGroup.getFormat(trackIndex)
            videoFormatList.add(
                Track.VideoTrack.VideoFormat(
                    format.id,
                    trackIndex,
                    format.width,
                    format.height,
                    format.frameRate,
                    format.pixelWidthHeightRatio,
                    format.bitrate,
                    format.sampleMimeType,
                    format.codecs,
                    group.isTrackSelected(trackIndex)
                )
            )
        }
        val format = group.mediaTrackGroup.getFormat(0)
        return Track.VideoTrack(
            group.mediaTrackGroup.id,
            format.roleFlags,
            format.language,
            if (format.label.isNullOrEmpty()) format.language.toLanguageNameInSwedish() else format.label!!,
            group.isSelected,
            videoFormatList
        )
    }
}

val SWEDISH_LOCALE = Locale("sv")

/**
 * A non-null tag is shown in Swedish with its first letter capitalized, for example "en" becomes
 * "Engelska". A null language returns a fixed fallback word.
 */
fun String?.toLanguageNameInSwedish(): String {
    if (this != null) {
        val languageName = Locale.forLanguageTag(this).getDisplayName(SWEDISH_LOCALE)
        return languageName.replaceFirstChar { it.uppercase() }
    }

    return "Okänd"
}

fun reDetermineAudioTrack(
    settingsState: SettingsState?,
    videoTracks: List<Track.VideoTrack>,
    audioTracks: List<Track.AudioTrack>
): List<Track.AudioTrack> {
    // The best match for the preferred language and role becomes the selection: every track in the
    // same language whose roleFlags pass bitwiseContains against the match's flags is selected,
    // and all others are cleared. With no preference or no match, the list is returned unchanged.
    settingsState?.determinePreferredAudio(videoTracks, audioTracks)?.let {
        val audioTrack = getBestMatchingAudioTrack(it.languageCode, it.roleFlag, audioTracks)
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
    // Main-role tracks are selected only when the preferred video role is main. Other tracks are
    // selected when their roleFlags pass bitwiseContains against the preferred role, or against -1
    // when there is no preference.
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

        // When a selected alternate exists, the previous alternates hold a main video track, and
        // the current main track's id differs from the selected alternate's id, the current main
        // track is swapped for the side-loaded one at index 0.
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
    // A main-role alternate is added only when addMainTrack is set and the list has no main track.
    // A non-main alternate is added only when no existing track's roleFlags pass bitwiseContains
    // against its roleFlags.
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

/**
 * Matching is tried in this order: the preferred language with an exactly equal role, then any
 * track in that language if the preferred role includes the caption flag, then a Swedish track
 * without the caption flag, and last the subtitleOff entry found by its id.
 */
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

        if (preferredRole.bitwiseContains(AvailableTracks.ROLE_FLAG_CAPTION)) {
            val fallbackText = availableTracks.firstOrNull { track ->
                track.languageCode.contentEquals(preferredLanguage, true)
            }
            if (fallbackText != null) {
                return fallbackText
            }
        }
    }

    val fallbackText = availableTracks.firstOrNull {
        it.languageCode.contentEquals("sv", true) && !it.roleFlags.bitwiseContains(AvailableTracks.ROLE_FLAG_CAPTION)
    }

    return fallbackText
        ?: availableTracks.firstOrNull { it.id == Track.SubtitleTrack.subtitleOff.id }
}

/**
 * Matching is tried in this order: preferred language with the role, the language alone, the role
 * alone, and then any main track when the preferred role is main. That last step returns even when
 * it finds nothing, so the Swedish fallback is reached only when the language is empty or the role
 * is not main.
 */
fun getBestMatchingAudioTrack(
    preferredLanguage: String?,
    preferredRole: Int,
    availableTracks: List<Track>
): Track? {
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
    // A track matching the preferred role wins; otherwise the first main-role track is used, and
    // null is returned if there is none.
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
    // The callbacks run in the order text, audio, video, and each runs at most once, only when a
    // match is found.
    val preferredText = settingsState.preferredText
    getBestMatchingTextTrack(
        preferredText.languageCode,
        preferredText.roleFlag,
        currentTracks.textTracks
    )?.let {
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
