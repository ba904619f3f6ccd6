package se.norsazo.player.ui.widgets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToLong

private suspend fun CoroutineScope.dragStartScrub(
    offset: Offset,
    contentLeftPadding: Float,
    durationMs: Long,
    scrubbing: MutableState<Boolean>,
    scrubberCenterAsAnchor: Boolean,
    scrubberWidth: MutableIntState,
    boundWidth: State<Float>,
    scrubPosition: MutableLongState,
    currentOnScrubStart: State<((Long) -> Unit)?>,
) {
    // Set first so playheadPositionMs switches to scrubPosition.
    scrubbing.value = true
    val barX = offset.x - contentLeftPadding
    // Edge anchoring treats the touch as the scrubber centre, so it shifts left by half the
    // scrubber width.
    val startPx = if (!scrubberCenterAsAnchor) barX - scrubberWidth.intValue / 2 else barX
    // Touches inside the left padding clamp to 0.
    scrubPosition.longValue = (startPx / boundWidth.value * durationMs).roundToLong().coerceIn(0L, durationMs)
    currentOnScrubStart.value?.invoke(scrubPosition.longValue)
}
