/*
 * Maps video event types and subtypes to the strings Tracker.trackVideo sends, and parses those
 * strings back.
 */
package se.norsazo.datacollector

enum class VideoEventType(val value: String) {
    Play("play"),
    Pause("pause"),
    Heartbeat("heartbeat"),
    End("end");

    companion object {
        /**
         * Matching ignores case and gives null when nothing matches: "PLAY" gives Play, and "stop"
         * gives null.
         */
        fun fromString(value: String): VideoEventType? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}

enum class VideoEventSubType(val value: String) {
    Seek("seek"),
    Buffer("buffer"),
    Error("error"),
    Ended("ended"),
    Exited("exited"),
    StreamUpdated("streamUpdated");

    companion object {
        /**
         * Same rule as for types: "streamupdated" gives StreamUpdated.
         */
        fun fromString(value: String): VideoEventSubType? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
