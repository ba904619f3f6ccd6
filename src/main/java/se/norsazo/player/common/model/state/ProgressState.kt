/*
 * Describes the playback position. WithMedia holds progress, duration and buffered milliseconds,
 * checked when it is built, and NoMedia sets every field to null. The accessor functions turn
 * nulls into zero, so callers can read both cases the same way.
 */
package se.norsazo.player.common.model.state

import java.math.BigDecimal
import java.math.RoundingMode

sealed interface ProgressState {
    val progressMillis: Long?
    val ratio: Double?
    val durationMillis: Long?
    val bufferedPositionMillis: Long?
    val liveEdgePosition: Long?

    fun progressSeconds(): Long =
        BigDecimal(progressMillis()).divide(BigDecimal(1000), 0, RoundingMode.HALF_DOWN).toLong()

    fun progressMillis(): Long = progressMillis ?: 0L

    fun ratio(): Double = ratio ?: 0.0

    fun durationMillis(): Long = durationMillis ?: 0L

    /**
     * Both second conversions divide by 1000 to zero decimal places with HALF_DOWN, so exact
     * halves round down: 1500 ms gives 1 s, and 1501 ms gives 2 s.
     */
    fun durationSeconds(): Long =
        BigDecimal(durationMillis()).divide(BigDecimal(1000), 0, RoundingMode.HALF_DOWN).toLong()

    fun bufferedPositionMillis(): Long = bufferedPositionMillis ?: 0L

    data class WithMedia(
        override val progressMillis: Long,
        override val durationMillis: Long,
        override val bufferedPositionMillis: Long,
        override val liveEdgePosition: Long? = null,
    ) : ProgressState {
        /**
         * The ratio is a percentage, not a fraction: 30000 of 60000 ms gives 50.0.
         */
        override val ratio: Double
            get() = progressMillis.toDouble() / durationMillis.toDouble() * 100

        init {
            // Construction throws IllegalArgumentException when progress is negative or past the
            // duration, so the ratio never exceeds 100.
            require(progressMillis in 0..durationMillis) {
                "progress ($progressMillis) must be between 0 and durationMs ($durationMillis)"
            }
        }
    }

    data object NoMedia : ProgressState {
        override val progressMillis: Nothing? = null
        override val ratio: Nothing? = null
        override val durationMillis: Nothing? = null
        override val bufferedPositionMillis: Nothing? = null
        override val liveEdgePosition: Nothing? = null
    }
}
