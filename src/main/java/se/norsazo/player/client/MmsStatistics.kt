/*
 * Serializable statistics fields that map the asset id and the program and episode titles to the
 * short wire names given by SerialName.
 */
package se.norsazo.player.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MmsStatistics(
    @SerialName("mms_tid")
    val assetId: String?,
    @SerialName("ns_st_pr")
    val programTitle: String?,
    @SerialName("ns_st_ep")
    val episodeTitle: String?
)
