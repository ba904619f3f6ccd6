/*
 * Holds picture-in-picture settings: aspect ratio, defaulting to 16:9, and optional source
 * rectangle.
 */
package se.norsazo.player.ui.viewmodel

import android.graphics.Rect
import android.util.Rational

data class PictureInPictureParams(
    val aspectRatio: Rational = Rational(16, 9),
    val sourceRect: Rect? = null
)
