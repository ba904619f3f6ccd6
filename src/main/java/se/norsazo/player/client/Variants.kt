/*
 * Serializable group of optional variants; absent JSON keys decode as null.
 */
package se.norsazo.player.client

import kotlinx.serialization.Serializable

@Serializable
data class Variants(
    val default: Variant? = null,
    val audioDescribed: Variant? = null,
    val signInterpreted: Variant? = null
)
