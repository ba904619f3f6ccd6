package se.norsazo.player.ui.widgets

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * While the receiver is true, shows the dragged position instead of the current playback position.
 */
private fun MutableState<Boolean>.playheadPositionMs(
    scrubPosition: MutableLongState,
    currentPosition: State<Long>,
): Long = if (value) scrubPosition.longValue else currentPosition.value
