/*
 * Supplies the retry timing for loads that find no video.
 */
package se.norsazo.player.client

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The video API has no video for the id. Loads are retried, each wait one second longer than the
 * last up to a cap, until they have taken longer than the deadline.
 */
class NotAvailableException : IOException("Video not available") {
    /**
     * The test is strictly later than 30000 ms: a load of exactly 30000 ms is not past the
     * deadline.
     */
    fun isPastDeadline(loadDurationMs: Long): Boolean = loadDurationMs > deadlineMillis

    /**
     * Waits one second per error, kept within 1 to 5 seconds: 0 errors gives 1000, 3 gives 3000,
     * and 9 gives 5000.
     */
    fun retryMillis(errorCount: Int): Long = (TimeUnit.SECONDS.toMillis(1) * errorCount).coerceIn(minRetryMillis, maxRetryMillis)

    companion object {
        val deadlineMillis = TimeUnit.SECONDS.toMillis(30)
        val minRetryMillis = TimeUnit.SECONDS.toMillis(1)
        val maxRetryMillis = TimeUnit.SECONDS.toMillis(5)
    }
}
