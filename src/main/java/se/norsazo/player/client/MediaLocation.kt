/*
 * Serializable holder for one optional location string, which may be null.
 */
package se.norsazo.player.client

import kotlinx.serialization.Serializable

@Serializable
data class MediaLocation(
        val location: String?,
)
