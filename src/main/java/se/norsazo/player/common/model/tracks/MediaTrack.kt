package se.norsazo.player.common.model.tracks

/**
 * Only the HLS MIME type, in any letter case, maps to hls; every other string, empty included,
 * maps to dash.
 */
internal fun String.toMediaMimeType() = when {
    equals("application/x-mpegURL", ignoreCase = true) -> MediaTrack.MediaMimeType.hls
    else -> MediaTrack.MediaMimeType.dash
}

/**
 * False for any track that is not an audio track.
 */
public fun Track.isAudioDescribedAlternateTrack(): Boolean =
    (this as? Track.AudioTrack)?.let { it.isAlternateTrack && it.toPreferredAudio().isAudioDescribed } == true

public fun Track.isSignInterpretedAlternateTrack(): Boolean =
    (this as? Track.VideoTrack)?.let { it.isAlternateTrack && it.toPreferredVideo().isSignInterpreted } == true
