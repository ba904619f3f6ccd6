/*
 * A point of interest at positionMillis with a preformatted label. Enabled is the only var, so it
 * can be toggled in place, and doing so changes equals and hashCode.
 */
package se.norsazo.player.common.model.tracks

data class Highlight(
    val positionMillis: Long,
    val name: String,
    val positionFormatted: String,
    var enabled: Boolean = false,
    val imageUrl: String? = null,
    val description: String? = null,
    val durationMillis: Long? = null
)
