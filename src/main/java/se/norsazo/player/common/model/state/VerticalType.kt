/*
 * Lint-only marker restricting annotated Ints to the two vertical-writing constants.
 */
package se.norsazo.player.common.model.state

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(value = [SubtitleCue.VERTICAL_TYPE_RL, SubtitleCue.VERTICAL_TYPE_LR])
annotation class VerticalType
