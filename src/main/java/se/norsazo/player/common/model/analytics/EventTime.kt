package se.norsazo.player.common.model.analytics

/**
 * When an [Event] happened: the wall-clock time and the playback position, both in milliseconds;
 * -1 marks an unknown time.
 */
data class EventTime(
    val realtimeMs: Long,
    val currentPlaybackPositionMs: Long,
)
