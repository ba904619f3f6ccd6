/*
 * Closed set of playback states, so a when over them can be exhaustive; Pending may lack a start
 * time.
 */
package se.norsazo.player.common.model.state

sealed interface Playback {
    data object Playing : Playback

    data object Paused : Playback

    data class Pending(val startTime: Long?) : Playback
}
