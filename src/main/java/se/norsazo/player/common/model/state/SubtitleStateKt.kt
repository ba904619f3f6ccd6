/*
 * Converts media3 cue groups into the player's own subtitle model, copying each cue field
 * unchanged and keeping the group's presentation time. Each copy runs SubtitleCue's check, so a
 * cue with both or neither of text and bitmap makes toSubtitles throw.
 */
@file:JvmName("SubtitleStateKt")

package se.norsazo.player.common.model.state

import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup

internal fun toSubtitles(cueGroup: CueGroup): SubtitleGroup = SubtitleGroup(
    cues = cueGroup.cues.map { it.toSubtitleCue() },
    presentationTimeUs = cueGroup.presentationTimeUs
)

private fun Cue.toSubtitleCue() = SubtitleCue(
    text = text,
    textAlignment = textAlignment,
    multiRowAlignment = multiRowAlignment,
    bitmap = bitmap,
    line = line,
    lineType = lineType,
    lineAnchor = lineAnchor,
    position = position,
    positionAnchor = positionAnchor,
    textSizeType = textSizeType,
    textSize = textSize,
    size = size,
    bitmapHeight = bitmapHeight,
    windowColorSet = windowColorSet,
    windowColor = windowColor,
    verticalType = verticalType,
    shearDegrees = shearDegrees
)
