/*
 * Forwards player events to the Nielsen AppSdk. A MediaItemTransition resets the per-item flags
 * and stores the item. The first IsPlaying afterwards loads metadata and sends a starting
 * playhead, a pause calls stop, and end() is sent once per item. reportDuration sends playhead
 * positions only after canReportPlayhead is set. Without an AppSdk every call does nothing.
 */
package se.norsazo.player.analytics

import com.nielsen.app.sdk.AppSdk
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import se.norsazo.player.common.model.analytics.Event
import se.norsazo.player.common.model.analytics.metaDataJsonString
import se.norsazo.player.common.model.analytics.playJsonString
import se.norsazo.player.common.model.tracks.MediaTrack

class NielsenReporter(
    private val nielsen: AppSdk? = null,
    private val nielsenChannelName: String? = null,
    private val userId: String? = null
) {
    /**
     * Keeps end() to a single call per item until resetState clears it.
     */
    private var isNielsenEnded = false
    /**
     * Starts true for autoEnd items; otherwise the first IsPlaying sets it.
     */
    private var canReportPlayhead = false
    private var hasStartedPlaying = false
    private var currentItem: MediaTrack? = null
    private var autoEnd: Boolean = false

    private var enableReporting = true

    fun reportNielsen(event: Event) {
        if (!enableReporting) return

        nielsen?.apply {
            when (event) {
                is Event.IsPlaying -> {
                    // Metadata is loaded only on the first IsPlaying after a transition.
                    if (!hasStartedPlaying) {
                        hasStartedPlaying = true
                        currentItem?.also {
                            loadMetaData(this, it)
                        }
                    }
                    // The starting playhead is sent only for items that are neither a channel nor
                    // live. toSeconds truncates, so 90500 ms becomes 90.
                    if (!canReportPlayhead) {
                        canReportPlayhead = true
                        currentItem?.also { item ->
                            if (!item.isChannel() && !item.isMediaLive()) {
                                setPlayheadPosition(
                                    TimeUnit.MILLISECONDS.toSeconds(
                                        event.eventTime.currentPlaybackPositionMs
                                    )
                                )
                            }
                        }
                    }
                }

                is Event.IsPaused -> stop()
                is Event.PlaybackEnded -> sendEnd(this)
                is Event.MediaItemTransition -> {
                    resetState()
                    autoEnd = event.autoEnd
                    canReportPlayhead = event.autoEnd
                    currentItem = event.mediaItem
                }

                is Event.MetaDataUpdated -> {
                    currentItem = event.mediaItem
                }

                else -> {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Checks enableReporting here because exited calls this without checking the flag itself.
     */
    private fun sendEnd(sdk: AppSdk) {
        if (!isNielsenEnded && enableReporting) {
            sdk.end()
            isNielsenEnded = true
        }
    }

    fun reportDuration(progressState: AnalyticsProgressReport) {
        if (!enableReporting) return
        // Uses the seconds value of the report, unlike Helix, which uses milliseconds.
        if (nielsen != null && canReportPlayhead) {
            nielsen.setPlayheadPosition(progressState.progressSeconds)
        }
    }

    fun exited() {
        if (nielsen != null) sendEnd(nielsen)
    }

    private fun loadMetaData(
        sdk: AppSdk,
        playable: MediaTrack
    ) {
        // Without mmsStatistics neither play nor loadMetadata is sent. The channel defaults to
        // "svtplay" when no name was given.
        playable.mmsStatistics?.also { nielsenMmsStatistics ->
            val channel = nielsenChannelName ?: "svtplay"
            sdk.play(JSONObject(playJsonString(channel)))
            sdk.loadMetadata(
                JSONObject(
                    metaDataJsonString(
                        userId,
                        nielsenMmsStatistics,
                        autoEnd
                    )
                )
            )
        }
    }

    /**
     * Clears all per-item state ahead of a new media item.
     */
    private fun resetState() {
        isNielsenEnded = false
        canReportPlayhead = false
        hasStartedPlaying = false
        currentItem = null
    }

    fun setEnableReporting(enable: Boolean) {
        enableReporting = enable
    }
}
