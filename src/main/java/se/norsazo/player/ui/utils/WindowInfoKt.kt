/*
 * Builds a WindowInfo from the current Compose configuration and sorts width and height into
 * classes by dp breakpoints. Reading LocalConfiguration makes callers recompose when the
 * configuration changes.
 */
@file:JvmName("WindowInfoKt")

package se.norsazo.player.ui.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

@Composable
fun currentWindowInfo(): WindowInfo {
  val config = LocalConfiguration.current
  return WindowInfo(
    widthInfo = when {
      // Width below 600 dp is Compact, 600 to 839 is Medium, and 840 or more is Expanded; for
      // example, 700 dp gives Medium.
      config.screenWidthDp < 600 -> WindowInfo.WindowType.Compact
      config.screenWidthDp < 840 -> WindowInfo.WindowType.Medium
      else -> WindowInfo.WindowType.Expanded
    },
    heightInfo = when {
      // Height uses 480 and 900 as its breakpoints, so 480 dp gives Medium.
      config.screenHeightDp < 480 -> WindowInfo.WindowType.Compact
      config.screenHeightDp < 900 -> WindowInfo.WindowType.Medium
      else -> WindowInfo.WindowType.Expanded
    },
    widthDp = config.screenWidthDp.dp,
    heightDp = config.screenHeightDp.dp
  )
}
