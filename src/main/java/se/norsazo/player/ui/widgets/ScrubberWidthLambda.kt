package se.norsazo.player.ui.widgets

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Holds the measured scrubber width in pixels, which the offset and bound-width calculations read.
 */
private fun MutableIntState.updateScrubberWidth(coordinates: LayoutCoordinates) {
    intValue = coordinates.size.width
}
