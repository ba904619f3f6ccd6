package se.norsazo.player.ui.widgets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntOffset
import se.norsazo.player.common.model.tracks.Highlight

/**
 * Returns the pixel offset for a single highlight marker on the scrubber.
 *
 * ```kotlin
 * modifier = Modifier.offset { highlight.markerOffset(durationMs, boundWidth, scrubberWidth) }
 * ```
 */
private fun Highlight.markerOffset(
    durationMs: Long,
    boundWidth: State<Float>,
    scrubberWidth: MutableIntState,
): IntOffset {
    // Float division: a zero durationMs gives NaN or Infinity here instead of throwing. Example:
    // 30000 of 120000 ms gives 0.25.
    val fraction = positionMillis.toFloat() / durationMs
    return IntOffset(getOffsetX(boundWidth, scrubberWidth, fraction).toInt(), 0)
}
