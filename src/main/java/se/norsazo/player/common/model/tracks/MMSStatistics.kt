/*
 * Holds optional statistics for one asset; every field except assetId defaults to null.
 */
package se.norsazo.player.common.model.tracks

data class MMSStatistics(
    val assetId: String?,

    val length: Long? = null,

    val programTitle: String? = null,

    val episodeTitle: String? = null,

    val liveStartTimeUtc: Long? = null,
) {
    companion object {
        const val SimulcastDuration: Long = 24 * 60 * 60
    }
}
