package se.norsazo.player.ui.widgets

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun MutableState<Boolean>.dragStopScrub(
    currentOnScrubStop: State<((Long) -> Unit)?>,
    scrubPosition: MutableLongState,
) {
    // The callback runs while the receiver is still true, so readers still see scrubPosition.
    currentOnScrubStop.value?.invoke(scrubPosition.longValue)
    value = false
}
