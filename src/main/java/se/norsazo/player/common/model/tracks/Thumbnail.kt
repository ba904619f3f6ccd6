/*
 * Describes a grid of thumbnail images; data() prefers the URL and falls back to the bitmap.
 */
package se.norsazo.player.common.model.tracks

import android.graphics.Bitmap

public data class Thumbnail(
    val url: String? = null,
    val columns: Int,
    val rows: Int,
    val thumbnailHeight: Int,
    val thumbnailWidth: Int,
    val timeBetweenPicturesInMillis: Int,
    val bitmap: Bitmap? = null,
) {
    public fun data(): Any? = url ?: bitmap
}
