/*
 * Serializable analytics record holding one channel name, encodable with kotlinx.serialization.
 */
package se.norsazo.player.common.model.analytics

import kotlinx.serialization.Serializable

@Serializable
data class Play(val channelname: String)
