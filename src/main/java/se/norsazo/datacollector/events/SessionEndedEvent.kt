/*
 * Event of type session_ended carrying the ended session and its background time.
 */
package se.norsazo.datacollector.events

import se.norsazo.datacollector.session.Session

data class SessionEndedEvent(val session: Session, val timeInBackground: Long) : Event(typeName = "session_ended")
