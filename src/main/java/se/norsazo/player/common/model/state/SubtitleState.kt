/*
 * Models subtitle display as either nothing to show or one group of cues.
 */
package se.norsazo.player.common.model.state

sealed interface SubtitleState {
    data object NoSubtitles : SubtitleState
    data class WithCues(val subtitles: SubtitleGroup) : SubtitleState
}
