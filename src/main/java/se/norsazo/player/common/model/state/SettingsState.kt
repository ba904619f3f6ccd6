package se.norsazo.player.common.model.state

import se.norsazo.player.common.model.tracks.Track

/**
 * Only a selected track counts here, while the audio check below ignores selection.
 */
fun List<Track>.hasSelectedSignInterpretedAlternateTrack() =
    any {
        it is Track.VideoTrack &&
            it.isSelected &&
            it.isAlternateTrack() &&
            it.toPreferredVideo().isSignInterpreted()
    }

fun List<Track>.containsAlternateAudioDescribedTrack(): Boolean =
    any {
        it is Track.AudioTrack &&
            it.isAlternateTrack() &&
            it.toPreferredAudio().isAudioDescribed()
    }
