package se.norsazo.player.common.model.state

import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack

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
        // getOrNull yields null for a negative index or one at or past the size, so
        // previousMediaItem at index 0 asks for -1 and gets noMedia.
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

    fun currentMediaItemTracks(): AvailableTracks = currentMediaItem().tracks

    fun hasTracks(): Boolean = currentMediaItemTracks().run {
        hasVideoAlt() || hasTextTracks() || hasAudioAlt()
    }

    /**
     * False for Initial and for an Active state whose playback is still Pending.
     */
    fun hasStarted(): Boolean = this is Active && !inPendingState

    data object Initial : PlayerState {
        override val queue: List<MediaTrack> = emptyList()
        override val isLoading = false
        override val isActive = false
        override val isCasting = false
        override val isPlaying = false
        override val hasError = false
        override val currentMedia = null
        /**
         * With an empty queue, index 0 resolves to MediaTrack.noMedia, so hasNext and hasPrevious
         * are false.
         */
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
    ) : PlayerState {
        override val isActive = true

        init {
            // Active always has a non-empty queue and an index inside it, so currentMedia can
            // index directly; construction throws IllegalArgumentException otherwise.
            require(queue.isNotEmpty()) { "queue may not be empty" }
            require(currentMediaIndex in queue.indices) {
                "currentMediaIndex ($currentMediaIndex) is out of range of queue (size=${queue.size})"
            }
        }

        override val currentMedia: MediaTrack
            get() = queue[currentMediaIndex]

        override val isPlaying: Boolean
            get() = playback is Playback.Playing

        /**
         * Only errors that are not recoverable count here; a recoverable error stays in error
         * while hasError is false.
         */
        override val hasError: Boolean
            get() = error != null && !error.isRecoverable
        val inPendingState
            get() = playback is Playback.Pending

        override fun toString(): String =
            "Active(playback=$playback, hasError=$hasError, queueSize=${queue.size}, currentMediaIndex=$currentMediaIndex, currentMedia=$currentMedia)"
    }
}
