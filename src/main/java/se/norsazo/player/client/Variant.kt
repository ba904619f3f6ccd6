/*
 * Serializable playback variant pairing an optional identifier with its video references.
 */
package se.norsazo.player.client

import kotlinx.serialization.Serializable

@Serializable
data class Variant(
    val id: Identifier?,
    val videoReferences: List<VideoReference>?
)
