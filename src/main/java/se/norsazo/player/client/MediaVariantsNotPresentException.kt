/*
 * IOException carrying the video whose media variants are missing, so the retry policy can ask it
 * for a delay and a deadline.
 */
package se.norsazo.player.client

import java.io.IOException
import java.util.concurrent.TimeUnit

class MediaVariantsNotPresentException(val video: Video) : IOException() {
    fun isPastDeadline(loadDurationMs: Long): Boolean {
        return if (video.liveStartTimeUTC != null) {
            video.isPastDeadline()
        } else {
            // With no live start time, retries stop once loading has taken over 30 minutes.
            loadDurationMs > TimeUnit.MINUTES.toMillis(30)
        }
    }

    fun retryMillis(): Long = video.retryMillis()

    companion object {
        val defaultRetryMillis = TimeUnit.SECONDS.toMillis(15)
    }
}
