/*
 * Serializable pair of optional ids, either of which may be null.
 */
package se.norsazo.player.client

import kotlinx.serialization.Serializable

@Serializable
data class Identifier(
    val svtId: String?,
    val visionId: String?,
)
