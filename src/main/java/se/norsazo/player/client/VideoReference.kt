package se.norsazo.player.client

import kotlinx.serialization.Serializable

/**
 * One manifest of a video: its url, its format (see ManifestType) and an optional resolve url that
 * answers with the manifest's current location.
 */
@Serializable
data class VideoReference(
    val url: String? = null,
    val format: String? = null,
    val resolve: String? = null,
)
