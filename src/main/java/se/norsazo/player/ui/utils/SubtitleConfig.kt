/*
 * Holds subtitle size, padding and style settings for a player view, and scales the fractional
 * text size by the font scale when the object is built.
 */
package se.norsazo.player.ui.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.ui.CaptionStyleCompat

data class SubtitleConfig(
  val textSizeSp: Float? = null,
  val textSizeFractional: Float? = 0.08f,
  val fractionalFontScale: Float = 1.0f,
  val style: CaptionStyleCompat? = null,
  val paddingTop: Dp? = null,
  val paddingBottom: Dp? = 16.dp,
  val bottomPaddingFraction: Float? = 0.08f
) {
  /**
   * Null when textSizeFractional is null; for example, 0.08 times a scale of 1.5 gives 0.12.
   */
  internal val scaledTextSizeFractional: Float? = textSizeFractional?.times(fractionalFontScale)
}
