package se.norsazo.player.ui.widgets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * Returns the pixel offset for the playhead at the current position fraction.
 *
 * ```kotlin
 * modifier = Modifier.offset { playheadOffset(positionFraction, boundWidth, scrubberWidth) }
 * ```
 */
private fun Density.playheadOffset(
    positionFraction: State<Float>,
    boundWidth: State<Float>,
    scrubberWidth: MutableIntState,
): IntOffset =
    IntOffset(getOffsetX(boundWidth, scrubberWidth, positionFraction.value).toInt(), 0)
