/*
 * Serializable holder for resolved video, audio and sign-interpreted locations, each possibly
 * absent.
 */
package se.norsazo.player.client

import kotlinx.serialization.Serializable

@Serializable
data class MediaResolved(
    val video: MediaLocation?,
    val audio: MediaLocation?,
    val signInterpreted: MediaLocation?
)
