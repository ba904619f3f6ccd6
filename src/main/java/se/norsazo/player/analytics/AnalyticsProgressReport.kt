/*
 * Computes, once at construction, the progress values sent for a track: milliseconds, seconds
 * (absolute time for live media) and whether the track counts as completed.
 */
package se.norsazo.player.analytics

import androidx.media3.common.util.Clock
import se.norsazo.player.common.model.tracks.MediaTrack
import java.util.concurrent.TimeUnit

/**
 * Progress values reported for a media track.
 */
class AnalyticsProgressReport(
    progress: Long?,
    duration: Long?,
    mediaTrack: MediaTrack,
) {
    var progressSeconds: Long
    var progressMillis: Long
    var sendCompleted: Boolean

    init {
        val currentTime = Clock.DEFAULT.currentTimeMillis()
        // Channels report the current wall-clock time and ignore the progress argument. A null
        // progress counts as 0.
        progressMillis = if (mediaTrack.isChannel()) currentTime else (progress ?: 0L)
        progressSeconds =
            if (mediaTrack.isMediaLive()) progressSecondsLive(
                mediaTrack.mmsStatistics?.liveStartTimeUtc,
                progressMillis
            ) else progressSeconds(progressMillis)
        sendCompleted = sendCompleted(
            mediaTrack.isChannel() || mediaTrack.isMediaLive(),
            progressMillis,
            duration ?: 1L,
        )
    }

    private fun progressSeconds(progress: Long): Long =
        TimeUnit.MILLISECONDS.toSeconds(progress)

    /**
     * Example: a start of 1000 s and progress of 5000 ms give 1005 s. Without a start time the
     * result is 0.
     */
    private fun progressSecondsLive(startTime: Long?, progress: Long): Long =
        startTime?.let {
            val utcMillis = TimeUnit.SECONDS.toMillis(startTime)
            TimeUnit.MILLISECONDS.toSeconds(utcMillis + progress)
        } ?: 0

    /**
     * Channels and live media never complete. Other tracks complete at 90 percent, for example
     * 540000 of 600000 ms. A null duration becomes 1 ms, so any positive progress completes.
     */
    private fun sendCompleted(isChannel: Boolean, progress: Long, duration: Long): Boolean {
        val percent: Double = progress.toDouble() / duration * 100
        return (isChannel.not() && percent >= 90)
    }
}
