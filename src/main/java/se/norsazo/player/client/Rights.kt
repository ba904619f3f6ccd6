/*
 * Holds serializable restriction flags; any flag missing from decoded input defaults to false.
 */
package se.norsazo.player.client

import kotlinx.serialization.Serializable

@Serializable
data class Rights(
    val preventExternalEmbed: Boolean = false,
    val drmCopyProtection: Boolean = false,
    val blockedForMobile: Boolean = false,
    val geoBlockedSweden: Boolean = false,
)
