/*
 * Serializable wrapper around one Target, which must itself have a serializer.
 */
package se.norsazo.share.login.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Link(
    val target: Target
)
