/*
 * Holds the buffering and allocation values that createLoadControl hands to DefaultLoadControl,
 * with defaults for each.
 */
package se.norsazo.player.settings

data class LoadControlSettings(
    val minBufferMs: Int = DEFAULT_MIN_BUFFER_MS,
    val maxBufferMs: Int = DEFAULT_MAX_BUFFER_MS,
    val bufferForPlaybackMs: Int = DEFAULT_BUFFER_FOR_PLAYBACK_MS,
    val bufferForPlaybackAfterRebufferMs: Int = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
    val targetBufferBytes: Int = DEFAULT_TARGET_BUFFER_BYTES,
    val prioritizeTimeOverSizeThresholds: Boolean = DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS,
    val allocatorTrimOnReset: Boolean = true,
    val allocatorIndividualAllocationSize: Int = DEFAULT_BUFFER_SEGMENT_SIZE,
    val backBufferDurationMs: Int = 0,
    val retainBackBufferFromKeyframe: Boolean = false,
) {
    companion object {
        const val DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024
        /**
         * -1 leaves the byte target unset, so DefaultLoadControl works it out from the selected
         * track types.
         */
        const val DEFAULT_TARGET_BUFFER_BYTES = -1
        const val DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS = false
        /**
         * The minimum and maximum are both 50000, so the player keeps about 50 seconds of media
         * buffered instead of filling up to a separate, higher limit.
         */
        const val DEFAULT_MIN_BUFFER_MS = 50000
        const val DEFAULT_MAX_BUFFER_MS = 50000
        const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500
        const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000
    }
}
