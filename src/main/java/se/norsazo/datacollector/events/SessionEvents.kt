/*
 * Messages posted by session handling. A started or restored session carries its number and the
 * minutes since the last one, which Tracker puts into its client model; snapshot requests carry a
 * string map of state.
 */
package se.norsazo.datacollector.events

data class NewSessionEvent(val sessionNumber: Int, val minutesSinceLastSession: Long) : Event(typeName = "new_session")

data class SessionRestoredEvent(val sessionNumber: Int, val minutesSinceLastSession: Long) : Event(typeName = "session_restored")

data class RestoreSnapshotRequest(val sessionNumber: Int, val minutesSinceLastSession: Long, val state: HashMap<String, String>) :
    Event(typeName = "restore_snapshot")

data class TakeSnapshotRequest(val state: HashMap<String, String>) : Event(typeName = "take_snapshot")
