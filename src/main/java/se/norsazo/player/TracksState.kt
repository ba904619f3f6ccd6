/*
 * Pairs a track list with an index; an out-of-range index yields a null current item.
 */
package se.norsazo.player

import se.norsazo.player.common.model.tracks.MediaTrack

data class TracksState(
    val currentPlayingIndex: Int,
    val tracks: List<MediaTrack>
) {
    fun currentPlayingItem(): MediaTrack? = tracks.getOrNull(currentPlayingIndex)
}
