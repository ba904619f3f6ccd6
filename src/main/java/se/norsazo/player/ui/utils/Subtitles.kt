/*
 * Applies a SubtitleConfig to a Media3 SubtitleView, with a white caption style in a bundled font
 * as the fallback. styleSubtitleView turns dp padding into pixels, then sets the fractional size,
 * the bottom padding fraction, an optional fixed sp size and the style. LocalSubtitleConfig gives
 * composables a config, which is SubtitleConfig() when none is provided.
 */
package se.norsazo.player.ui.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import se.norsazo.player.common.R

val LocalSubtitleConfig: ProvidableCompositionLocal<SubtitleConfig> = compositionLocalOf { SubtitleConfig() }

fun SubtitleView.styleSubtitleView(
  context: Context,
  config: SubtitleConfig
): SubtitleConfig {
  // A null padding keeps the view's current pixel padding.
  val newPaddingTop = config.paddingTop?.let {
    toPx(it.value, this)
  } ?: paddingTop
  val newPaddingBottom = config.paddingBottom?.let {
    toPx(it.value, this)
  } ?: paddingBottom

  // setPadding runs only when the top or bottom value changes.
  if (newPaddingTop != paddingTop || newPaddingBottom != paddingBottom) {
    setPadding(paddingLeft, newPaddingTop, paddingRight, newPaddingBottom)
  }

  config.scaledTextSizeFractional?.let {
    setFractionalTextSize(
      it,
      false
    )
  }
  config.bottomPaddingFraction?.let { setBottomPaddingFraction(it) }
  // This runs after the fractional size, so a non-null textSizeSp replaces it.
  config.textSizeSp?.let { setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
  // Styling embedded in the cues is ignored, so the style set next is what shows.
  setApplyEmbeddedStyles(false)
  setStyle(config.style ?: defaultCaptionStyle(context))

  return config
}

fun defaultCaptionStyle(context: Context): CaptionStyleCompat {
  // Typeface.DEFAULT is used when the font resource returns null.
  val typeface = ResourcesCompat.getFont(
    context,
    R.font.svt_undertext
  ) ?: Typeface.DEFAULT
  return CaptionStyleCompat(
    Color.WHITE,
    ContextCompat.getColor(
      context,
      R.color.subtitle_background_color
    ),  // TODO: Find a way to set this as transparent set for outline
    Color.TRANSPARENT,
    CaptionStyleCompat.EDGE_TYPE_NONE,
    Color.WHITE,
    typeface
  )
}

/**
 * The result is truncated to whole pixels; for example, 16 dp at density 2.0 gives 32 px.
 */
private fun toPx(dp: Float, view: SubtitleView) = TypedValue.applyDimension(
  TypedValue.COMPLEX_UNIT_DIP,
  dp,
  view.resources.displayMetrics
).toInt()
