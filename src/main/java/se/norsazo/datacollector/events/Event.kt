package se.norsazo.datacollector.events

/**
 * Base of what the session handling posts on the [Dispatcher].
 */
open class Event(val typeName: String)
