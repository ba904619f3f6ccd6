/*
 * Models player and analytics events as a closed set of data classes, each holding an EventTime
 * and naming, through validTransitionList, the event classes allowed to follow it. Most events
 * either accept every class in allEventsList or accept a few playback-state classes plus the
 * shared baseList from the companion object. PlayerError and LoadError choose their list from
 * their own flag at call time. The companion lists are read-only, and the combined lists are
 * rebuilt on each call.
 */
package se.norsazo.player.common.model.analytics

import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack
import java.io.IOException
import kotlin.reflect.KClass

sealed interface Event {
    val eventTime: EventTime
    /**
     * Returns the KClass of each event type allowed to come directly after this one; an empty list
     * names no successor at all.
     */
    fun validTransitionList(): List<KClass<out Event>>

    /** Placeholder event with an undefined event time. */
    object NoEvent : Event {
        override val eventTime = EventTime(-1L, -1L)
        // Every event type, NoEvent included, is accepted after this placeholder.
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    data class MediaItemTransition(
        override val eventTime: EventTime,
        val mediaItem: MediaTrack?,
        val autoEnd: Boolean
    ) : Event {
        /**
         * IsPlaying plus the eight baseList classes gives nine entries, and because baseList holds
         * MediaItemTransition, one transition may directly follow another.
         */
        override fun validTransitionList(): List<KClass<out Event>> = listOf(IsPlaying::class) + baseList
    }

    data class TracksChanged(
        override val eventTime: EventTime,
        val tracks: AvailableTracks
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    data class QueueFinished(
        override val eventTime: EventTime,
        val mediaItem: MediaTrack?,
        val autoEnd: Boolean
    ) : Event {
        /**
         * Same list as MediaItemTransition; since baseList holds QueueFinished, a QueueFinished
         * may follow another.
         */
        override fun validTransitionList(): List<KClass<out Event>> = listOf(IsPlaying::class) + baseList
    }

    data class ChromeCastSessionStarting(
        override val eventTime: EventTime,
        val sessionId: String?
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    data class ChromeCastSessionStarted(
        override val eventTime: EventTime,
        val sessionId: String?
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    data class ChromeCastSessionEnding(
        override val eventTime: EventTime,
        val sessionId: String?,
        val hasMedia: Boolean
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    data class ChromeCastSessionEnded(
        override val eventTime: EventTime,
        val sessionId: String?,
        val errorCode: Int
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    data class PlaybackInitiated(
        override val eventTime: EventTime
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    data class MetaDataUpdated(
        override val eventTime: EventTime,
        val mediaItem: MediaTrack?
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    data class IsPlaying(
        override val eventTime: EventTime
    ) : Event {
        /**
         * Three specific classes plus eight from baseList gives eleven entries; neither IsPlaying
         * itself nor BufferingStopped is among them.
         */
        override fun validTransitionList(): List<KClass<out Event>> =
            listOf(IsPaused::class, SeekStarted::class, BufferingStarted::class) + baseList
    }

    data class IsPaused(
        override val eventTime: EventTime
    ) : Event {
        /**
         * Unlike IsPlaying, a pause accepts SeekStopped directly but not BufferingStarted.
         */
        override fun validTransitionList(): List<KClass<out Event>> =
            listOf(IsPlaying::class, SeekStarted::class, SeekStopped::class) + baseList
    }

    data class PlaybackEnded(
        override val eventTime: EventTime,
        val mediaItemDurationMillis: Long,
        val autoEnd: Boolean
    ) : Event {
        /**
         * The only list that leaves out baseList: after PlaybackEnded, just a move to the next
         * item or the end of the queue is listed.
         */
        override fun validTransitionList(): List<KClass<out Event>> = listOf(
            MediaItemTransition::class,
            QueueFinished::class
        )
    }

    data class PlayerError(
        override val eventTime: EventTime,
        val error: se.norsazo.player.common.model.state.PlayerError?,
        val wasFatal: Boolean
    ) : Event {
        /**
         * For example, PlayerError(t, null, wasFatal = true) returns an empty list, while wasFatal
         * = false returns all twenty classes.
         */
        override fun validTransitionList(): List<KClass<out Event>> = when {
            wasFatal -> emptyList()
            else -> allEventsList
        }
    }

    data class LoadError(
        override val eventTime: EventTime,
        val error: IOException,
        val wasCanceled: Boolean
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = when {
            // A canceled load names no successor; any other load error accepts every event type.
            wasCanceled -> emptyList()
            else -> allEventsList
        }
    }

    data class SeekStarted(
        override val eventTime: EventTime
    ) : Event {
        /**
         * Two specific classes plus baseList gives ten entries.
         */
        override fun validTransitionList(): List<KClass<out Event>> =
            listOf(IsPlaying::class, SeekStopped::class) + baseList
    }

    data class SeekStopped(
        override val eventTime: EventTime
    ) : Event {
        /**
         * PlaybackEnded appears here and again inside baseList, so the result holds it twice,
         * which leaves unchanged whether a class is contained; IsPlaying is not listed.
         */
        override fun validTransitionList(): List<KClass<out Event>> = listOf(
            BufferingStarted::class,
            SeekStarted::class,
            PlaybackEnded::class,
            IsPaused::class
        ) + baseList
    }

    data class BufferingStarted(
        override val eventTime: EventTime
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> =
            listOf(IsPlaying::class, IsPaused::class, BufferingStopped::class) + baseList
    }

    data class BufferingStopped(
        override val eventTime: EventTime
    ) : Event {
        /**
         * Only the eight baseList classes follow the end of buffering; IsPlaying and IsPaused are
         * not among them.
         */
        override fun validTransitionList(): List<KClass<out Event>> = baseList
    }

    data class IsReady(
        override val eventTime: EventTime
    ) : Event {
        override fun validTransitionList(): List<KClass<out Event>> = allEventsList
    }

    companion object {
        /**
         * Holds all twenty event classes, NoEvent included; a new Event subtype must be added here
         * to be accepted wherever this list is returned.
         */
        val allEventsList = listOf(
            NoEvent::class,
            MediaItemTransition::class,
            ChromeCastSessionEnded::class,
            ChromeCastSessionEnding::class,
            ChromeCastSessionStarted::class,
            ChromeCastSessionStarting::class,
            IsPlaying::class,
            IsPaused::class,
            SeekStarted::class,
            SeekStopped::class,
            BufferingStarted::class,
            BufferingStopped::class,
            PlaybackEnded::class,
            PlayerError::class,
            LoadError::class,
            TracksChanged::class,
            PlaybackInitiated::class,
            MetaDataUpdated::class,
            QueueFinished::class,
            IsReady::class
        )

        // Events that may follow most other events
        val baseList = listOf(
            TracksChanged::class,
            MediaItemTransition::class,
            QueueFinished::class,
            PlaybackInitiated::class,
            MetaDataUpdated::class,
            PlaybackEnded::class,
            PlayerError::class,
            LoadError::class
        )
    }
}
