/*
 * Connects session handling to one listener; Tracker passes its onSessionEvent, which runs before
 * post returns.
 */
package se.norsazo.datacollector.events

/**
 * Hands each posted event to the listener on the posting thread.
 */
class Dispatcher(private val listener: (Event) -> Unit) {
    fun post(event: Event) = listener(event)
}
