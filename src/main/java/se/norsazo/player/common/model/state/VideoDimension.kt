/*
 * Describes a video frame's stored size, pixel shape and pending rotation. For example, 1440 by
 * 1080 with pixelWidthHeightRatio 4/3 gives an aspectRatio of 1440 × 4/3 / 1080 ≈ 1.78.
 */
package se.norsazo.player.common.model.state

data class VideoDimension(
    val width: Int,
    val height: Int,
    val pixelWidthHeightRatio: Float = 1f,
    val unappliedRotationDegrees: Int = 0,
) {
    /** Display width over height; 0 while either size is unknown. */
    fun aspectRatio(): Float =
        if (width <= 0 || height <= 0) 0f else width * pixelWidthHeightRatio / height
}
