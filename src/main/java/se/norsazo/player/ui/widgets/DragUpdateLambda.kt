package se.norsazo.player.ui.widgets

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlin.math.roundToLong

private fun MutableLongState.dragUpdate(
    delta: Float,
    positionFraction: State<Float>,
    boundWidth: State<Float>,
    durationMs: Long,
    currentOnScrubMove: State<((Long) -> Unit)?>,
) {
    val absolutePx = positionFraction.value * boundWidth.value + delta
    // Clamped so drags past either end stop at 0 or durationMs. Example: 0.5 of 300 px plus 30
    // gives 0.6.
    val fraction = (absolutePx / boundWidth.value).coerceIn(0f, 1f)
    longValue = (fraction * durationMs).roundToLong()
    currentOnScrubMove.value?.invoke(longValue)
}
