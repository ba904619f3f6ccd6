/*
 * Marker annotation with no members, kept only in source and not visible at runtime.
 */
package se.norsazo.player.common.model.state

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class LineType
