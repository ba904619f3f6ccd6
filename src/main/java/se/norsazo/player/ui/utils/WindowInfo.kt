/*
 * Describes the window as a width class and a height class (Compact, Medium or Expanded) plus the
 * raw dp sizes.
 */
package se.norsazo.player.ui.utils

import androidx.compose.ui.unit.Dp

data class WindowInfo(
  val widthInfo: WindowType,
  val heightInfo: WindowType,
  val widthDp: Dp,
  val heightDp: Dp
) {
  sealed class WindowType {
    object Compact : WindowType()
    object Medium : WindowType()
    object Expanded : WindowType()
  }
}
