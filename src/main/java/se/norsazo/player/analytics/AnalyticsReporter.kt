/*
 * Filters a stream of playback events and forwards the accepted ones to optional Helix and Nielsen
 * reporters and an optional dispatcher callback. report consumes the channel and accepts an event
 * only if isValidEvent allows the transition from lastSentEvent and the event is not a repeat of
 * the same kind. Each accepted event becomes the new lastSentEvent. enableReporting,
 * updateSettings, reportDuration and exited pass straight through to whichever reporters are
 * present.
 */
package se.norsazo.player.analytics

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import se.norsazo.player.common.model.analytics.Event
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.util.debug

class AnalyticsReporter(
    private val helixReporter: HelixReporter? = null,
    private val nielsenReporter: NielsenReporter? = null,
) {
    /**
     * Gates only the dispatcher callback in report; the Helix and Nielsen calls there run
     * regardless and rely on each reporter's own enable flag.
     */
    private var reportingEnabled = true
    /**
     * Starting at NoEvent means the first event is checked against NoEvent's transition list.
     */
    private var lastSentEvent: Event = Event.NoEvent

    private fun enableHelixReporting(enable: Boolean) {
        helixReporter?.setEnableReporting(enable)
    }

    private fun enableNielsenReporting(enable: Boolean) {
        nielsenReporter?.setEnableReporting(enable)
    }

    fun enableReporting(enable: Boolean) {
        enableHelixReporting(enable)
        enableNielsenReporting(enable)
        reportingEnabled = enable
    }

    /**
     * Uses a Channel<Event> that provides events that are passed
     * on to other analytics implementations (Helix, Nielsen).
     *
     * The eventChannel is then filtered through the isValidEvent and isInvalidDuplicate functions to
     * extract the most appropriate events.
     */

    suspend fun report(
        eventChannel: Channel<Event>,
        durationProvider: () -> Long,
        tracksProvider: () -> AvailableTracks,
        dispatcher: ((Event) -> Unit)? = null
    ) {
        // Suspends until the channel is closed, handling events one at a time, so lastSentEvent
        // changes in event order.
        eventChannel.consumeEach { event ->
            if (isValidEvent(lastSentEvent, event, durationProvider) && !isInvalidDuplicate(event)) {
                // Updated even when reporting is disabled, so transitions stay tracked across a
                // disable and re-enable.
                lastSentEvent = event
                if (reportingEnabled) {
                    dispatcher?.invoke(event)
                }

                // Separate try blocks keep a Helix failure from skipping Nielsen, and neither
                // failure ends the loop.
                try {
                    helixReporter?.reportHelix(event, tracksProvider)
                } catch (e: Exception) {
                    debug("AnalyticsReporter", "Helix reporting failed: $e")
                }
                try {
                    nielsenReporter?.reportNielsen(event)
                } catch (e: Exception) {
                    debug("AnalyticsReporter", "Nielsen reporting failed: $e")
                }
            }
        }
    }

    fun reportDuration(progressState: AnalyticsProgressReport) {
        helixReporter?.reportDuration(progressState)
        nielsenReporter?.reportDuration(progressState)
    }

    /**
     * Sends out an exited event when playing back has completed/we exit the player
     */
    fun exited(progress: Long) {
        helixReporter?.exited(progress)
        nielsenReporter?.exited()
    }

    /**
     * Checks if a there already is a matching event that has already been sent
     */
    private fun isInvalidDuplicate(event: Event): Boolean =
        when (event) {
            is Event.IsPlaying -> lastSentEvent is Event.IsPlaying
            is Event.IsPaused -> lastSentEvent is Event.IsPaused
            is Event.LoadError -> lastSentEvent is Event.LoadError
            is Event.BufferingStarted -> lastSentEvent is Event.BufferingStarted
            is Event.BufferingStopped -> lastSentEvent is Event.BufferingStopped
            is Event.PlayerError -> lastSentEvent is Event.PlayerError
            is Event.PlaybackEnded -> lastSentEvent is Event.PlaybackEnded
            is Event.SeekStarted -> lastSentEvent is Event.SeekStarted
            is Event.SeekStopped -> lastSentEvent is Event.SeekStopped
            else -> false
        }

    /**
     * Only the reporters' own flags change here; reportingEnabled and the dispatcher gate keep
     * their value.
     */
    fun updateSettings(settingsState: SettingsState.Active) {
        helixReporter?.setRegion(settingsState.region)
        helixReporter?.setAnalyticsToken(settingsState.helixAnalyticsToken)

        enableNielsenReporting(settingsState.enableNielsenReporting)
        enableHelixReporting(settingsState.enableHelixReporting)
    }
}
