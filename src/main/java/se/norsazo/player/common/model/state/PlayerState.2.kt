package se.norsazo.player.common.model.state

import android.graphics.Bitmap
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Thumbnail
import se.norsazo.player.common.model.tracks.Track

/**
 * Every video track receives the chosen track's format list, not just the selected one. A track is
 * selected only if it equals the argument in every field.
 */
fun PlayerState.Active.activeVideoTrack(track: Track.VideoTrack): PlayerState.Active {
    val tracks = currentMediaItemTracks()

    return updateTracksForItem(
        tracks.copy(
            videoTracks = tracks.videoTracks.map {
                it.copy(
                    videoFormatList = track.videoFormatList,
                    isSelected = it == track
                )
            }
        )
    )
}

fun PlayerState.Active.activeAudioTrack(track: Track): PlayerState.Active {
    val tracks = currentMediaItemTracks()

    return updateTracksForItem(
        tracks.copy(
            audioTracks = tracks.audioTracks.map {
                // Selection uses full equality, so a passed track whose isSelected differs from
                // the stored copy matches nothing and clears the audio selection.
                it.copy(isSelected = it == track)
            }
        )
    )
}

fun PlayerState.Active.activeTextTrack(track: Track): PlayerState.Active {
    val tracks = currentMediaItemTracks()

    return updateTracksForItem(
        tracks.copy(
            textTracks = tracks.textTracks.map {
                // Matching by id lets a copy with a different isSelected still select its stored
                // track.
                it.copy(isSelected = it.id == track.id)
            }
        )
    )
}

/**
 * An id that matches no track, such as null, clears every text selection.
 */
fun PlayerState.Active.activeTextTrack(id: String?): PlayerState.Active {
    val tracks = currentMediaItemTracks()

    return updateTracksForItem(
        tracks.copy(
            textTracks = tracks.textTracks.map {
                it.copy(isSelected = it.id == id)
            }
        )
    )
}

fun PlayerState.Active.updateTracksForItem(tracks: AvailableTracks): PlayerState.Active {
    val mutableQueue = queue.toMutableList()
    val current = currentMediaItem()
    // Items are matched by svtId; if the current item is absent, the queue is returned unchanged.
    val trackIndex = mutableQueue.indexOfFirst { it.svtId == current.svtId }
        .takeIf { it >= 0 } // return null if not found

    if (trackIndex != null) {
        mutableQueue[trackIndex] = when (current) {
            is MediaTrack.OnDemand -> current.copy(tracks = tracks)
            is MediaTrack.Channel -> current.copy(tracks = tracks)
        }
    }

    return copy(queue = mutableQueue)
}

fun PlayerState.Active.updateCurrentMediaTrackId(svtId: String?): PlayerState.Active {
    val mutableQueue = queue.toMutableList()
    val current = currentMediaItem()

    if (svtId != null) {
        // The search uses the current item's old svtId, which is then replaced. A null svtId
        // leaves the queue unchanged.
        val trackIndex = mutableQueue.indexOfFirst { it.svtId == current.svtId }
            .takeIf { it >= 0 } // return null if not found

        if (trackIndex != null) {
            mutableQueue[trackIndex] = when (current) {
                is MediaTrack.OnDemand -> current.copy(svtId = svtId)
                is MediaTrack.Channel -> current.copy(svtId = svtId)
            }
        }
    }

    return copy(queue = mutableQueue)
}

fun PlayerState.Active.updateThumbnailForMediaTrackId(bitmap: Bitmap): PlayerState.Active {
    val mutableQueue = queue.toMutableList()
    val current = currentMediaItem()
    val trackIndex = mutableQueue.indexOfFirst { it.svtId == current.svtId }
        .takeIf { it >= 0 } // return null if not found

    if (trackIndex != null) {
        mutableQueue[trackIndex] = when (current) {
            is MediaTrack.OnDemand -> {
                // The thumbnail is reset to cover the whole bitmap from the origin. An existing
                // index is kept, and a new thumbnail gets index 0.
                val updatedThumbnail = current.thumbnail?.copy(
                    y = 0,
                    x = 0,
                    width = bitmap.width,
                    height = bitmap.height,
                    bitmap = bitmap
                ) ?: Thumbnail(y = 0, x = 0, width = bitmap.width, height = bitmap.height, index = 0, bitmap = bitmap)
                val updated = current.copy(thumbnail = updatedThumbnail)
                updated
            }

            is MediaTrack.Channel -> current
        }
    }

    return copy(queue = mutableQueue)
}

inline fun <T> List<T>.indexOfFirstOrNull(predicate: (T) -> Boolean): Int? =
    indexOfFirst(predicate).takeIf { it >= 0 }
