/*
 * Immutable holder for one media track's svtId, mime type, optional image URI, duration and
 * on-demand flag.
 */
package se.norsazo.player.common.model.tracks

data class GmsMediaTrack(
    val svtId: String,
    val mimeType: MediaTrack.MediaMimeType,
    val imageUri: String?,
    val duration: Long,
    val isOnDemand: Boolean
)
