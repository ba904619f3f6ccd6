package se.norsazo.player.common.model.tracks

import androidx.media3.common.C
import androidx.media3.common.Tracks
import com.google.common.collect.ImmutableList
import se.norsazo.player.common.model.state.SettingsState

class TrackMapper {

    fun getCurrentTracks(
        groups: ImmutableList<Tracks.Group>?,
        settingsState: SettingsState? = null,
        currentTracks: AvailableTracks? = AvailableTracks.notLoaded,
    ): AvailableTracks {
        if (groups.isNullOrEmpty()) {
            // An empty or null update returns the previous tracks instead of clearing them;
            // notLoaded is used only when nothing was known before.
            return currentTracks ?: AvailableTracks.notLoaded
        }
        val textTracks = getTracks(C.TRACK_TYPE_TEXT, groups, ::textTrack).toMutableList()
        // The "off" entry is added only when subtitles exist, and is selected when no subtitle
        // track is.
        if (!textTracks.isEmpty()) {
            textTracks.add(
                0,
                Track.SubtitleTrack.subtitleOff.copy(
                    isSelected = textTracks.none { it.isSelected },
                )
            )
        }
        // distinctBy keeps the first of each label, so the "off" entry at index 0 outranks any
        // track with the same label.
        val finalTextTracks = textTracks.distinctBy { it.label }

        var videoTracks = getVideoTracks(groups)
        addAlternateVideoTracks(videoTracks, currentTracks, true)
        if (videoTracks.any { it.isAlternateTrack }) {
            // Side-loading runs only when at least one alternate video track is present.
            videoTracks = sideLoadVideoTracks(videoTracks, settingsState, currentTracks)
        }

        val audioTracks = getTracks(C.TRACK_TYPE_AUDIO, groups, ::audioTrack).toMutableList()
        addAlternateAudioTracks(audioTracks, currentTracks)
        val selectedAudioTracks = audioTracks.map {
            // Selection follows the preferred language, not the player; with no preference, tracks
            // with a null language match.
            it.copy(isSelected = settingsState?.preferredAudio?.languageCode == it.languageCode)
        }.sortedBy { it.label }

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
        return AvailableTracks(
            finalTextTracks,
            videoTracks.toSet().sortedBy { it.roleFlags },
            finalAudioTracks,
            currentTracks?.alternateTracks ?: emptyList(),
        )
    }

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
                    // The first group seen for a role/language key wins; later groups with the
                    // same key are dropped unless selected.
                    map["${track.roleFlags}${track.languageCode}"] = creator(it)
                }
                it
            }
            // If there is a selected group we maybe want to override it
            mappedGroups.firstOrNull { it.isSelected }?.let { group ->
                val track = creator(group)
                // The selected group overwrites its key, so the selection is not lost when another
                // group with the same roleFlags and language came first.
                map["${track.roleFlags}${track.languageCode}"] = track
            }
        }
        list.addAll(map.values)
        if (list.size > 1) {
            list.sortBy { it.languageCode }
        }
        return list
    }

    private fun getVideoTracks(groups: ImmutableList<Tracks.Group>?): List<Track.VideoTrack> {
        val map = HashMap<Int, Track.VideoTrack>()
        val list = ArrayList<Track.VideoTrack>()
        groups?.let {
            val filteredGroups = groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            val mappedGroups = filteredGroups.map {
                val videoTrack = getVideoTrack(it)
                if (map.containsKey(videoTrack.roleFlags)) {
                    // Groups sharing roleFlags are merged by appending their formats to the list
                    // of the track stored first, which is mutated in place.
                    map[videoTrack.roleFlags]?.videoFormatList?.addAll(videoTrack.videoFormatList)
                } else {
                    map[videoTrack.roleFlags] = videoTrack
                }
                it
            }
            // If there is a selected group we maybe want to override it
            mappedGroups.firstOrNull { it.isSelected }?.let { group ->
                val videoTrack = getVideoTrack(group).copy(isSelected = true)
                // The selected group replaces the merged entry and keeps only its own formats,
                // marked selected.
                map[videoTrack.roleFlags] = videoTrack
            }
        }
        list.addAll(map.values)
        if (list.size > 1) {
            list.sortBy { it.roleFlags }
        }
        return list
    }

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
        // The first format supplies role, language and label for the whole group.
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
