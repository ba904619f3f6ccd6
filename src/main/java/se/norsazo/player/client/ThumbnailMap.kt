/*
 * Serializable thumbnail grid description that converts into the common Thumbnail track model.
 */
package se.norsazo.player.client

import kotlinx.serialization.Serializable
import se.norsazo.player.common.model.tracks.Thumbnail

@Serializable
data class ThumbnailMap(
    val url: String,
    val columns: Int,
    val rows: Int,
    val thumbnailheight: Int,
    val thumbnailwidth: Int,
    val timeBetweenPicturesInMillis: Int,
) {
    /**
     * Passes fields by position, so their order must match Thumbnail's parameters; height comes
     * before width here.
     */
    fun toThumbnail() =
        Thumbnail(url, columns, rows, thumbnailheight, thumbnailwidth, timeBetweenPicturesInMillis)
}
