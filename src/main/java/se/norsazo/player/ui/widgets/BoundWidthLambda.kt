package se.norsazo.player.ui.widgets

import androidx.compose.runtime.MutableIntState

private fun MutableIntState.boundWidth(scrubberCenterAsAnchor: Boolean, barWidth: Float) =
    if (scrubberCenterAsAnchor) {
        barWidth
    } else {
        // Edge anchoring leaves room for the scrubber. A 300 px bar with a 20 px scrubber gives
        // 280.
        barWidth - intValue
    }
