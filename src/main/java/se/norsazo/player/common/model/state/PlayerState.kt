/*
 * Models the player as either an empty Initial object or an Active snapshot holding a media queue,
 * a current index and playback status, plus top-level functions that return changed copies of an
 * Active state. Every navigation helper goes through mediaTrackAt, so asking past either end of
 * the queue yields MediaTrack.noMedia instead of throwing. Each update function copies the queue,
 * finds the entry whose svtId matches the current item and swaps in a copy carrying new tracks, a
 * new id or a thumbnail. It then returns state.copy with that list, which reruns the Active init
 * checks.
 */
package se.norsazo.player.common.model.state

import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack
import android.graphics.Bitmap
import se.norsazo.player.common.model.tracks.Thumbnail
import se.norsazo.player.common.model.tracks.Track

sealed interface PlayerState {
    val queue: List<MediaTrack>
    val isLoading: Boolean
    val isCasting: Boolean
    val currentMediaIndex: Int
    val closeShutter: Boolean
    val videoDimension: VideoDimension
    val preferredRefreshRate: Float?
    val error: PlayerError?

    val hasError: Boolean
    val currentMedia: MediaTrack?
    val isPlaying: Boolean
    val isActive: Boolean

    /** Returns the media at [index], or [MediaTrack.noMedia] if not known. */
    fun mediaTrackAt(index: Int): MediaTrack {
        // getOrNull gives null for negative as well as too-large indices. For example,
        // previousMediaItem at index 0 asks for index -1 and gets noMedia.
        return queue.getOrNull(index) ?: MediaTrack.noMedia
    }

    /** Returns the current media, or [MediaTrack.noMedia] if not known. */
    fun currentMediaItem(): MediaTrack = mediaTrackAt(currentMediaIndex)

    /** Returns the next media item, or [MediaTrack.noMedia] if no more items. */
    fun nextMediaItem(): MediaTrack = mediaTrackAt(currentMediaIndex + 1)

    /** Returns the previous media item, or [MediaTrack.noMedia] if reached beginning. */
    fun previousMediaItem(): MediaTrack = mediaTrackAt(currentMediaIndex - 1)

    /** Returns true if available, otherwise false */
    fun hasNext(): Boolean = !nextMediaItem().noMedia()

    /** Returns true if available, otherwise false */
    fun hasPrevious(): Boolean = !previousMediaItem().noMedia()

    /** Returns true if there is a current media item, otherwise false */
    fun hasCurrentItem(): Boolean = !currentMediaItem().noMedia()

    /**
     * For Initial the queue is empty, so this returns the tracks of noMedia.
     */
    fun currentMediaItemTracks(): AvailableTracks = currentMediaItem().tracks

    /**
     * True when any of the three checks on the current item's tracks passes.
     */
    fun hasTracks(): Boolean = currentMediaItemTracks().run {
        hasVideoAlt() || hasTextTracks() || hasAudioAlt()
    }

    /**
     * Initial never counts as started. An Active state counts only once its playback is no longer
     * Pending.
     */
    fun hasStarted(): Boolean = this is Active && !inPendingState

    /**
     * With an empty queue and index 0, every navigation helper returns noMedia, and
     * hasCurrentItem, hasNext and hasPrevious are all false.
     */
    data object Initial : PlayerState {
        override val queue: List<MediaTrack> = emptyList()
        override val isLoading = false
        override val isActive = false
        override val isCasting = false
        override val isPlaying = false
        override val hasError = false
        override val currentMedia = null
        override val currentMediaIndex = 0
        override val error = null
        override val closeShutter = true
        override val videoDimension = VideoDimension(0, 0)
        override val preferredRefreshRate: Float? = null
        override fun toString() = "Initial"
    }

    data class Active(
        val playback: Playback,
        override val queue: List<MediaTrack>,
        override val currentMediaIndex: Int,
        override val videoDimension: VideoDimension,
        override val closeShutter: Boolean = true,
        override val isLoading: Boolean = false,
        override val isCasting: Boolean = false,
        override val error: PlayerError? = null,
        override val preferredRefreshRate: Float? = null,
        val isConnecting: Boolean = false,
    ) : PlayerState {
        override val isActive = true

        /**
         * The init block runs on construction and on every copy, so no update below can build an
         * Active with an empty queue or an out-of-range index. A queue of size 3 accepts only
         * indices 0 to 2.
         */
        init {
            require(queue.isNotEmpty()) { "queue may not be empty" }
            require(currentMediaIndex in queue.indices) {
                "currentMediaIndex ($currentMediaIndex) is out of range of queue (size=${queue.size})"
            }
        }

        /**
         * Indexing directly is valid because init has already checked the range.
         */
        override val currentMedia: MediaTrack
            get() = queue[currentMediaIndex]

        override val isPlaying: Boolean
            get() = playback is Playback.Playing

        /**
         * A recoverable error stays in error but leaves hasError false. Only a non-null,
         * non-recoverable error sets it.
         */
        override val hasError: Boolean
            get() = error != null && !error.isRecoverable
        val inPendingState
            get() = playback is Playback.Pending

        /**
         * Prints the queue size rather than the whole queue.
         */
        override fun toString(): String =
            "Active(playback=$playback, hasError=$hasError, queueSize=${queue.size}, currentMediaIndex=$currentMediaIndex, currentMedia=$currentMedia)"
    }
}

fun activeVideoTrack(state: PlayerState.Active, track: Track.VideoTrack): PlayerState.Active {
    val tracks = state.currentMediaItemTracks()

    return updateTracksForItem(
        state,
        tracks.copy(
            videoTracks = tracks.videoTracks.map {
                // Every video track takes the chosen track's format list. Only entries equal to
                // track by equals are marked selected, so if none match, all of them end up
                // unselected.
                it.copy(
                    videoFormatList = track.videoFormatList,
                    isSelected = it == track
                )
            }
        )
    )
}

fun activeAudioTrack(state: PlayerState.Active, track: Track): PlayerState.Active {
    val tracks = state.currentMediaItemTracks()

    return updateTracksForItem(
        state,
        tracks.copy(
            audioTracks = tracks.audioTracks.map {
                // Audio selection compares whole tracks with equals, whereas the text variants
                // below compare only ids.
                it.copy(isSelected = it == track)
            }
        )
    )
}

fun activeTextTrack(state: PlayerState.Active, track: Track): PlayerState.Active {
    val tracks = state.currentMediaItemTracks()

    return updateTracksForItem(
        state,
        tracks.copy(
            textTracks = tracks.textTracks.map {
                // Matching on id means the track is selected even when its other fields differ
                // from the stored entry.
                it.copy(isSelected = it.id == track.id)
            }
        )
    )
}

fun activeTextTrack(state: PlayerState.Active, id: String?): PlayerState.Active {
    val tracks = state.currentMediaItemTracks()

    return updateTracksForItem(
        state,
        tracks.copy(
            textTracks = tracks.textTracks.map {
                // A null id selects only text tracks whose id is also null. If there are none,
                // every text track becomes unselected.
                it.copy(isSelected = it.id == id)
            }
        )
    )
}

fun updateTracksForItem(state: PlayerState.Active, tracks: AvailableTracks): PlayerState.Active {
    val mutableQueue = state.queue.toMutableList()
    val current = state.currentMediaItem()
    // The entry is located by svtId rather than by currentMediaIndex, so if an earlier entry
    // shares the same svtId, that earlier entry is the one replaced.
    val trackIndex = mutableQueue.indexOfFirst { it.svtId == current.svtId }
        .takeIf { it >= 0 } // return null if not found

    // When nothing matches, the returned state holds an unchanged copy of the queue.
    if (trackIndex != null) {
        mutableQueue[trackIndex] = when (current) {
            is MediaTrack.OnDemand -> current.copy(tracks = tracks)
            is MediaTrack.Channel -> current.copy(tracks = tracks)
            is MediaTrack.NoMedia -> current
        }
    }

    return state.copy(queue = mutableQueue)
}

fun updateCurrentMediaTrackId(state: PlayerState.Active, svtId: String?): PlayerState.Active {
    val mutableQueue = state.queue.toMutableList()
    val current = state.currentMediaItem()

    // A null svtId skips the search entirely and returns an equal queue.
    if (svtId != null) {
        val trackIndex = mutableQueue.indexOfFirst { it.svtId == current.svtId }
            .takeIf { it >= 0 } // return null if not found

        if (trackIndex != null) {
            mutableQueue[trackIndex] = when (current) {
                is MediaTrack.OnDemand -> current.copy(svtId = svtId)
                is MediaTrack.Channel -> current.copy(svtId = svtId)
                is MediaTrack.NoMedia -> current
            }
        }
    }

    return state.copy(queue = mutableQueue)
}

/**
 * Only OnDemand entries receive the bitmap. Channel and NoMedia entries are put back unchanged.
 */
fun PlayerState.Active.updateThumbnailForMediaTrackId(bitmap: Bitmap): PlayerState.Active {
    val mutableQueue = queue.toMutableList()
    val current = currentMediaItem()
    val trackIndex = mutableQueue.indexOfFirst { it.svtId == current.svtId }
        .takeIf { it >= 0 } // return null if not found

    if (trackIndex != null) {
        mutableQueue[trackIndex] = when (current) {
            is MediaTrack.OnDemand -> {
                // The thumbnail is reset to cover the whole bitmap from the origin: no sprite grid,
                // one frame the size of the bitmap. An existing url and interval are kept.
                val updatedThumbnail = current.thumbnail?.copy(
                    rows = 0,
                    columns = 0,
                    thumbnailWidth = bitmap.width,
                    thumbnailHeight = bitmap.height,
                    bitmap = bitmap
                ) ?: Thumbnail(rows = 0, columns = 0, thumbnailWidth = bitmap.width, thumbnailHeight = bitmap.height, timeBetweenPicturesInMillis = 0, bitmap = bitmap)
                // A fresh Thumbnail, created when none existed, gets an interval of 0 between
                // pictures.
                current.copy(thumbnail = updatedThumbnail)
            }

            is MediaTrack.Channel -> current
            is MediaTrack.NoMedia -> current
        }
    }

    return copy(queue = mutableQueue)
}

/**
 * Like the indexOfFirst plus takeIf pattern above, this returns null instead of -1 when nothing
 * matches. An empty list gives null.
 */
inline fun <T> List<T>.indexOfFirstOrNull(predicate: (T) -> Boolean): Int? =
    indexOfFirst(predicate).takeIf { it >= 0 }
