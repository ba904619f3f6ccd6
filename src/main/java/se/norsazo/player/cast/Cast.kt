/*
 * Connects the app to a Google Cast session and translates what the receiver reports into the
 * app's track and media models. createCastPlayer builds a media3 CastPlayer that reports when a
 * session starts or ends. The other functions read the current session's remote media client
 * through getRemoteMediaClient. getCurrentCastTracks merges receiver tracks with alternate tracks
 * and settings preferences into AvailableTracks. getQueueItemsFromRemoteClient and getMediaTrack
 * together turn receiver queue items plus a Video response into a Channel or OnDemand MediaTrack.
 * When the remote media client chain yields null, the readers return empty lists or null instead
 * of failing.
 */
package se.norsazo.player.cast

import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.C
import androidx.media3.common.Player
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import java.util.concurrent.TimeUnit
import se.norsazo.player.client.Video
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.GmsMediaTrack
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.MediaTrack.MediaMimeType
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.common.model.tracks.addAlternateAudioTracks
import se.norsazo.player.common.model.tracks.addAlternateVideoTracks
import se.norsazo.player.common.model.tracks.reDetermineAudioTrack
import se.norsazo.player.common.model.tracks.sideLoadVideoTracks
import se.norsazo.player.common.model.tracks.toLanguageNameInSwedish
import se.norsazo.player.common.model.tracks.toMediaMimeType
import se.norsazo.player.common.util.bitwiseContains
import com.google.android.gms.cast.MediaTrack as CastMediaTrack

/**
 * Creates a CastPlayer with the given parameters
 * @param castContext The CastContext to use when creating the CastPlayer
 * @param playerEventListener The PlayerEventListener to add to the CastPlayer
 * @param switchActivePlayer Function that will be triggered when a Cast Session is in progress/started
 *  true if cast session is available. false otherwise
 * @param castMediaItemConverter The MediaItemConverter used to interpret the available streams from your server
 * @return The created player. It implements the player interface for you convenience.
 */
internal fun createCastPlayer(
    castContext: CastContext,
    castMediaItemConverter: CastMediaItemConverter,
    playerEventListener: Player.Listener,
    switchActivePlayer: (Boolean) -> Unit
): CastPlayer {
    return CastPlayer(castContext, castMediaItemConverter).apply {
        // Set before any item is loaded, so media sent to the receiver starts playing without a
        // separate play call.
        playWhenReady = true
        addListener(playerEventListener)
        // The availability callbacks only forward a boolean, true on start and false on end. The
        // caller decides which player becomes active.
        setSessionAvailabilityListener(object : SessionAvailabilityListener {
            override fun onCastSessionAvailable() {
                switchActivePlayer(true)
            }

            override fun onCastSessionUnavailable() {
                switchActivePlayer(false)
            }
        })
    }
}

/**
 * Builds the available tracks from the media tracks on the cast receiver,
 * combined with the alternate tracks of [currentTracks].
 * @return subtitle, video and audio tracks on receiver
 */
fun getCurrentCastTracks(
    currentTracks: AvailableTracks? = AvailableTracks.notLoaded,
    settingsState: SettingsState? = null
): AvailableTracks {
    val subtitleTracks = mutableListOf<Track.SubtitleTrack>()
    var videoTracks = mutableListOf<Track.VideoTrack>()
    val audioTracks = mutableListOf<Track.AudioTrack>()

    val remoteMediaClient = getRemoteMediaClient()
    // Without a session both lists are empty. The result then holds only alternate tracks taken
    // from currentTracks, plus whatever the settings-driven steps below produce.
    val mediaTracks = remoteMediaClient?.mediaInfo?.mediaTracks ?: emptyList()
    val activeTracks = remoteMediaClient?.mediaStatus?.activeTrackIds ?: longArrayOf()
    for (gmsMediaTrack in mediaTracks) {
        // Receiver tracks without a language are dropped for every track type, not just subtitles.
        if (gmsMediaTrack.language.isNullOrEmpty()) {
            continue
        }

        when (gmsMediaTrack.type) {
            CastMediaTrack.TYPE_TEXT -> {
                // Subtitle selection follows the preferred text role, not the receiver's active
                // track ids, so every track with that role is marked selected, and none when "off"
                // is preferred.
                val role = gmsMediaTrack.roles.getRole()
                subtitleTracks.add(
                    Track.SubtitleTrack(
                        id = gmsMediaTrack.id.toString(),
                        languageCode = gmsMediaTrack.language,
                        label = gmsMediaTrack.name ?: gmsMediaTrack.language.toLanguageNameInSwedish(),
                        isSelected = settingsState?.preferredText?.takeIf { it.id != Track.SubtitleTrack.subtitleOff.id }?.roleFlag == role,
                        roleFlags = role
                    )
                )
            }

            CastMediaTrack.TYPE_VIDEO -> {
                videoTracks.add(
                    Track.VideoTrack(
                        id = gmsMediaTrack.id.toString(),
                        roleFlags = gmsMediaTrack.roles.getRole(),
                        languageCode = gmsMediaTrack.language,
                        label = gmsMediaTrack.name,
                        isSelected = activeTracks.contains(gmsMediaTrack.id)
                    )
                )
            }

            // Audio selection here follows the receiver's active ids, but the mapping step below
            // overwrites isSelected from the preferred audio setting.
            CastMediaTrack.TYPE_AUDIO -> {
                audioTracks.add(
                    Track.AudioTrack(
                        gmsMediaTrack.id.toString(),
                        gmsMediaTrack.roles.getRole(),
                        gmsMediaTrack.language.languageFromLabel(),
                        gmsMediaTrack.name,
                        0,
                        activeTracks.contains(gmsMediaTrack.id),
                    )
                )
            }
        }
    }

    videoTracks.addAlternateVideoTracks(
        currentTracks = currentTracks,
        addMainTrack = true
    )

    // sideLoadVideoTracks replaces the list only when at least one alternate video track was
    // added. Otherwise the receiver tracks are kept as built.
    if (videoTracks.any { it.isAlternateTrack }) {
        videoTracks = sideLoadVideoTracks(videoTracks, settingsState, currentTracks).toMutableList()
    }

    val preferredAudioTrack = settingsState?.preferredAudio
    audioTracks.addAlternateAudioTracks(currentTracks = currentTracks)
    // A track ends up selected only when its language equals the preferred language and the
    // preferred roleFlag bitwise-contains the track's roleFlags. The list is then ordered by
    // label.
    val sortedAudioTracks = audioTracks
        .map {
            it.copy(
                isSelected = preferredAudioTrack?.languageCode == it.languageCode &&
                    preferredAudioTrack != null && preferredAudioTrack.roleFlag.bitwiseContains(
                    it.roleFlags
                )
            )
        }
        .sortedBy { it.label }
        .toMutableList()

    // Redetermination is forced when no audio track matched the preference, including an empty
    // list. Otherwise the settings decide, and a null settingsState means no redetermination.
    val reDetermineAudioTrack = if (sortedAudioTracks.isNotEmpty() && sortedAudioTracks.any { it.isSelected }) {
        settingsState?.shouldRedetermineAudioTrack(videoTracks, sortedAudioTracks) ?: false
    } else {
        true
    }

    val finalSelectedAudioTracks = if (reDetermineAudioTrack) {
        reDetermineAudioTrack(settingsState, videoTracks, sortedAudioTracks).toMutableList()
    } else {
        sortedAudioTracks
    }

    // The "off" entry is inserted at index 0 only when real subtitle tracks exist. It is selected
    // exactly when none of them matched the preferred text role.
    if (subtitleTracks.isNotEmpty()) {
        val selectedAnyTrack = subtitleTracks.any { it.isSelected }
        subtitleTracks.add(0, Track.SubtitleTrack.subtitleOff.copy(isSelected = selectedAnyTrack.not()))
    }

    finalSelectedAudioTracks.addAlternateAudioTracks(
        currentTracks = currentTracks
    )

    // Alternate tracks pass through from currentTracks unchanged. A null currentTracks gives an
    // empty list.
    val alternateTracks = currentTracks?.alternateTracks ?: emptyList()
    return AvailableTracks(
        textTracks = subtitleTracks,
        videoTracks = videoTracks,
        audioTracks = finalSelectedAudioTracks,
        alternateTracks = alternateTracks
    )
}

internal fun getRemoteMediaClient() = CastContext.getSharedInstance()
    ?.sessionManager
    ?.currentCastSession
    ?.remoteMediaClient

/**
 * Only media whose customData has a "response" object yields a Video. A missing key, no session,
 * or any parse exception all give null.
 */
fun getCurrentItemFromReceiver(): Video? = getRemoteMediaClient()?.mediaInfo?.customData
    ?.takeIf { it.has("response") }
    ?.let {
        try {
            Video.fromJsonString(it.getJSONObject("response").toString())
        } catch (e: Exception) {
            null
        }
    }

internal fun getQueueItemsFromRemoteClient(): List<GmsMediaTrack> {
    val mediaQueueItems = mutableListOf<GmsMediaTrack>()
    val remoteMediaClient = getRemoteMediaClient()

    remoteMediaClient?.mediaStatus?.let { mediaStatus ->
        val itemCount = mediaStatus.queueItemCount

        // Queue positions run from 0 to queueItemCount minus one. Positions whose item or media is
        // null are skipped, so the result can be shorter than the count.
        for (i in 0 until itemCount) {
            mediaStatus.getQueueItem(i)?.media?.let {
                mediaQueueItems.add(it.getGmsMediaTrack())
            }
        }
    }

    return mediaQueueItems
}

private fun MediaInfo.getGmsMediaTrack(): GmsMediaTrack {
    // DASH is assumed unless customData carries a "mediaItem" object. If that object lacks
    // "mimeType", getString throws a JSONException out of this function and its caller.
    var mimeType = MediaMimeType.dash

    customData?.let {
        if (it.has("mediaItem")) {
            val mediaItem = it.getJSONObject("mediaItem")
            mimeType = mediaItem.getString("mimeType").toMediaMimeType()
        }
    }

    // Only the first metadata image is used. No images or no metadata gives a null imageUri.
    val imageUri = metadata?.images?.firstOrNull()?.url?.toString()
    return GmsMediaTrack(
        svtId = this.contentId,
        mimeType = mimeType,
        imageUri = imageUri,
        duration = streamDuration,
        isOnDemand = streamType != MediaInfo.STREAM_TYPE_LIVE
    )
}

internal fun getMediaTrack(
    videoResponse: Video?,
    media: GmsMediaTrack
): MediaTrack? {
    // Returns null when there is no Video response. Example: a contentDuration of 3600 and a
    // stream duration of 3,700,000 ms gives max(3600, 3700) = 3700 seconds.
    return videoResponse?.let {
        // Takes the larger of the reported content duration and the receiver's stream duration (in
        // milliseconds), in seconds. A missing content duration falls back to 86400.
        val duration = maxOf(it.contentDuration ?: 86400L, TimeUnit.MILLISECONDS.toSeconds(media.duration))

        // Any stream type other than live, including unknown, is treated as on demand. Only the
        // OnDemand branch carries a thumbnail and an isLive flag, which is true only when live is
        // exactly true.
        if (!media.isOnDemand) {
            MediaTrack.Channel(
                svtId = media.svtId,
                title = it.programTitle ?: "",
                subtitle = it.episodeTitle ?: "",
                imageUri = media.imageUri,
                durationSeconds = duration,
                mimeType = media.mimeType,
                mmsStatistics = it.toMmsStatistics(),
                simulcast = it.simulcast ?: false,
                tracks = AvailableTracks(
                    alternateTracks = it.alternateTracks()
                )
            )
        } else {
            MediaTrack.OnDemand(
                svtId = media.svtId,
                title = it.programTitle ?: "",
                subtitle = it.episodeTitle ?: "",
                imageUri = media.imageUri,
                durationSeconds = duration,
                mimeType = media.mimeType,
                mmsStatistics = it.toMmsStatistics(),
                tracks = AvailableTracks(
                    alternateTracks = it.alternateTracks()
                ),
                thumbnail = it.thumbnailMap?.toThumbnail(),
                isLive = it.live == true
            )
        }
    }
}

/**
 * Each known role string maps to a single media3 role bit, so summing acts as a bitwise OR when no
 * role repeats. Example: ["main", "dub"] gives 1 + 16 = 17. A repeated role adds its bit twice, so
 * ["main", "main"] gives 2, which is the alternate flag.
 */
private fun List<String>?.getRole(): Int {
    return if (isNullOrEmpty()) {
        0
    } else {
        map { role -> role.castToPlayerRole() }.sum()
    }
}

/**
 * Unrecognised role strings map to 0 and so add nothing to the summed flags.
 */
private fun String.castToPlayerRole(): Int {
    return when (this) {
        "description" -> C.ROLE_FLAG_DESCRIBES_VIDEO
        "alternate" -> C.ROLE_FLAG_ALTERNATE
        "main" -> C.ROLE_FLAG_MAIN
        "dub" -> C.ROLE_FLAG_DUB
        "sign" -> C.ROLE_FLAG_SIGN
        "caption" -> C.ROLE_FLAG_CAPTION
        "commentary" -> C.ROLE_FLAG_COMMENTARY
        "emergency" -> C.ROLE_FLAG_EMERGENCY
        "supplementary" -> C.ROLE_FLAG_SUPPLEMENTARY
        "forced_subtitle" -> C.ROLE_FLAG_SUBTITLE
        "enhanced-audio-intelligibility" -> C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY
        else -> 0
    }
}

/**
 * Splits on "-" and keeps only the first two parts. The first part is the language; the second
 * maps to a private-use suffix only when it is TAL, TYDLIGARETAL or AD. Example: "sv-TAL" becomes
 * "sv-x-tal", while "en-US" becomes "en" because the unknown second part is dropped. The only
 * caller passes languages already checked to be non-empty.
 */
private fun String?.languageFromLabel(): String {
    val languageLabel = this?.split("-")
    val language = languageLabel?.getOrNull(0)
    val audioDescriptionLabel = languageLabel?.getOrNull(1)

    val audioDescriptionSuffix: String = when (audioDescriptionLabel) {
        "TAL" -> "-x-tal"
        "TYDLIGARETAL" -> "-x-tydligaretal"
        "AD" -> "-x-ad"
        else -> ""
    }

    return "$language$audioDescriptionSuffix"
}
