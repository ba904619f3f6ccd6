/*
 * Bundles the cues shown together with the presentation time, in microseconds, that they share.
 */
package se.norsazo.player.common.model.state

data class SubtitleGroup(
    val cues: List<SubtitleCue>,
    val presentationTimeUs: Long
)
