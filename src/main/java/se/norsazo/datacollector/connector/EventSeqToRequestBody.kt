/*
 * Encodes events into one EventSeq request body, stamped with the current time and encoded with
 * the model's ADAPTER. Each event is rebuilt with an empty user id before encoding, so the user id
 * never appears in the body, and callers send it as a header instead. The upload worker uses the
 * batch path once per user-id group, and Connector uses the single video event path.
 */
package se.norsazo.datacollector.connector

import java.time.Instant
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import se.norsazo.data.model.Client
import se.norsazo.data.model.Event
import se.norsazo.data.model.EventSeq
import se.norsazo.data.model.VideoEvent

object EventSeqToRequestBody {
    /**
     * Keeps the order of the events; an empty list still yields a body carrying only timeSent.
     */
    fun eventsToRequestBody(events: List<Event>): RequestBody {
        val eventSeqBuilder = getBuilder()
        val clearedEvents = events.map { clearUserIdFromEvent(it) }
        eventSeqBuilder.events(clearedEvents.toList())
        return body(eventSeqBuilder)
    }

    /**
     * Wraps the single event in a one-element videoEvents list.
     */
    fun videoEventToRequestBody(event: VideoEvent): RequestBody {
        val eventSeqBuilder = getBuilder()
        val cleanEvent = clearUserIdFromVideoEvent(event)
        eventSeqBuilder.videoEvents(listOf(cleanEvent))
        return body(eventSeqBuilder)
    }

    private fun body(eventSeqBuilder: EventSeq.Builder): RequestBody {
        return EventSeq.ADAPTER.encode(eventSeqBuilder.build())
            .toRequestBody("application/octet-stream".toMediaTypeOrNull())
    }

    /**
     * timeSent is when the body is built, not when the events happened; each event keeps its own
     * time.
     */
    private fun getBuilder(): EventSeq.Builder {
        val time = System.currentTimeMillis()
        return EventSeq.Builder().timeSent(Instant.ofEpochMilli(time))
    }

    /**
     * Only the fields set here carry over, and userId is replaced with an empty string.
     */
    private fun clearUserIdFromVideoEvent(videoEvent: VideoEvent) =
        VideoEvent.Builder()
            .type(videoEvent.type)
            .subtype(videoEvent.subtype)
            .clientId(videoEvent.clientId)
            .productName(videoEvent.productName)
            .productPlatform(videoEvent.productPlatform)
            .userId("")
            .playbackId(videoEvent.playbackId)
            .contentId(videoEvent.contentId)
            .isLive(videoEvent.isLive)
            .currentPosition(videoEvent.currentPosition)
            .time(videoEvent.time)
            .eventValues(videoEvent.eventValues)
            .build()

    /**
     * Both Client and Event are rebuilt through their builders to blank the client's userId; only
     * the fields set here carry over.
     */
    private fun clearUserIdFromEvent(event: Event): Event {
        val client = Client.Builder()
            .id(event.client.id)
            .userId("")
            .sessionId(event.client.sessionId)
            .device(event.client.device)
            .minutesSinceLastSession(event.client.minutesSinceLastSession)
            .sessionCount(event.client.sessionCount)
            .experiments(event.client.experiments)
            .build()

        return Event.Builder().name(event.name).type(event.type).client(client).product(event.product).time(event.time).content(event.content).eventValues(
            event.eventValues
        ).referrer(event.referrer).build()
    }
}
