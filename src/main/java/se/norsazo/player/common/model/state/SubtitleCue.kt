/*
 * Holds one subtitle cue as an immutable value: either styled text or a bitmap, plus optional
 * placement, size, window colour and vertical-writing fields. Numeric fields that were not
 * supplied keep sentinel values from the companion object, so readers must compare against those
 * sentinels before using a value.
 */
package se.norsazo.player.common.model.state

import android.graphics.Bitmap
import android.text.Layout
import android.text.Spanned
import android.text.SpannedString
import androidx.annotation.ColorInt

data class SubtitleCue(
    val text: CharSequence? = null,
    val textAlignment: Layout.Alignment? = null,
    val multiRowAlignment: Layout.Alignment? = null,
    val bitmap: Bitmap? = null,
    val line: Float = DIMEN_UNSET,
    val lineType: Int = TYPE_UNSET,
    val lineAnchor: Int = TYPE_UNSET,
    val position: Float = DIMEN_UNSET,
    val positionAnchor: Int = TYPE_UNSET,
    @TextSizeType val textSizeType: Int = TYPE_UNSET,
    val textSize: Float = DIMEN_UNSET,
    val size: Float = DIMEN_UNSET,
    val bitmapHeight: Float = DIMEN_UNSET,
    val windowColorSet: Boolean = false,
    @ColorInt val windowColor: Int = 0,
    @VerticalType val verticalType: Int = TYPE_UNSET,
    val shearDegrees: Float = 0f
) {
    init {
        // Construction throws IllegalArgumentException when both or neither of text and bitmap are
        // given, so every cue carries exactly one kind of content.
        require((text != null) xor (bitmap != null)) { "Exactly one of text or bitmap should be set." }

        if (text is Spanned) {
            SpannedString.valueOf(text)
        }
    }

    companion object {
        const val TYPE_UNSET = Int.MIN_VALUE

        const val LINE_TYPE_FRACTION = 0
        const val LINE_TYPE_NUMBER = 1

        const val ANCHOR_TYPE_START = 0
        const val ANCHOR_TYPE_MIDDLE = 1
        const val ANCHOR_TYPE_END = 2

        const val TEXT_SIZE_TYPE_FRACTIONAL = 0
        const val TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING = 1
        const val TEXT_SIZE_TYPE_ABSOLUTE = 2

        const val VERTICAL_TYPE_RL = 1
        const val VERTICAL_TYPE_LR = 2

        /**
         * Sentinel for any Float dimension left unset, such as line, position, textSize, size and
         * bitmapHeight.
         */
        const val DIMEN_UNSET = -Float.MAX_VALUE
    }
}
