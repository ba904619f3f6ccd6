/*
 * Pairs a codec type with its names and a device-added flag.
 */
package se.norsazo.player.service

/**
 * codecName copies shortName only at construction, so later shortName changes leave it unchanged.
 */
data class ValidCodec(
    val type: CodecType,
    var shortName: String,
    val codecName: String = shortName,
    val addedByDevice: Boolean = false
)
