/*
 * Extends the default Media3 load-error policy so that variants-not-present and not-available
 * errors retry on their own schedules until a deadline, network errors are never retried, and
 * manifest loads get a much higher minimum retry count.
 */
package se.norsazo.player.client

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

internal class MediaVariantNotPresentPolicy : DefaultLoadErrorHandlingPolicy() {
    companion object {
        const val defaultRetryCount = 1000
    }

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        return when (val exception = loadErrorInfo.exception) {
            is MediaVariantsNotPresentException -> {
                // C.TIME_UNSET tells the player to stop retrying, so the error surfaces once the
                // deadline has passed.
                if (exception.isPastDeadline(loadErrorInfo.loadEventInfo.loadDurationMs)) {
                    C.TIME_UNSET
                } else {
                    exception.retryMillis()
                }
            }
            is NotAvailableException -> {
                if (exception.isPastDeadline(loadErrorInfo.loadEventInfo.loadDurationMs)) {
                    C.TIME_UNSET
                } else {
                    // Passes the error count so the delay can depend on how many attempts have
                    // failed so far.
                    exception.retryMillis(loadErrorInfo.errorCount)
                }
            }
            is NetworkErrorException -> C.TIME_UNSET
            else -> super.getRetryDelayMsFor(loadErrorInfo)
        }
    }

    // Manifest loads keep retrying while the media variants are not yet available
    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        return if (dataType == C.DATA_TYPE_MANIFEST) defaultRetryCount else super.getMinimumLoadableRetryCount(
            dataType
        )
    }
}
