/*
 * Lint-only marker restricting annotated Ints, like SubtitleCue.textSizeType, to the three
 * text-size constants.
 */
package se.norsazo.player.common.model.state

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(
    value = [
        SubtitleCue.TEXT_SIZE_TYPE_FRACTIONAL,
        SubtitleCue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING,
        SubtitleCue.TEXT_SIZE_TYPE_ABSOLUTE
    ]
)
annotation class TextSizeType
