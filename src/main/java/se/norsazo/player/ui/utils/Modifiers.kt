package se.norsazo.player.ui.utils

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/** Applies [block] to this modifier only when [condition] holds. */
fun Modifier.conditional(condition: Boolean, block: Modifier.() -> Modifier): Modifier =
    if (condition) then(block(Modifier)) else this

fun Dp.toPx(density: Density): Float = with(density) { this@toPx.toPx() }

/**
 * Draws only the [srcRect] cell of [bitmap] (one frame of a thumbnail sprite), scaled to
 * [width] x [height], in place of the content.
 */
fun Modifier.drawCroppedImage(srcRect: Rect, bitmap: Bitmap, width: Dp, height: Dp): Modifier =
    drawWithContent {
        drawImage(
            image = bitmap.asImageBitmap(),
            srcOffset = IntOffset(srcRect.left, srcRect.top),
            srcSize = IntSize(srcRect.width(), srcRect.height()),
            dstSize = IntSize(width.roundToPx(), height.roundToPx()),
        )
    }

/**
 * How the video box fills the space it is given. The layout size comes from [resize]; the scale
 * is what VideoScreen animates on top of it.
 */
enum class ResizeMode(val scaleX: Float, val scaleY: Float) {
    /** The whole picture shows, with bars on the sides that don't match its aspect ratio. */
    Fit(1f, 1f),

    /** The picture covers the space; what sticks out is cut off. */
    Zoom(1f, 1f),
}

/**
 * Sizes the box to [videoAspectRatio] (width / height): the largest such box inside the space for
 * [ResizeMode.Fit], the smallest that covers it for [ResizeMode.Zoom]. A space unbounded in one
 * direction takes the size from the other.
 */
fun Modifier.resize(videoAspectRatio: Float, resizeMode: ResizeMode): Modifier =
    layout { measurable, constraints ->
        val maxWidth = constraints.maxWidth
        val maxHeight = constraints.maxHeight
        val (width, height) = when {
            !constraints.hasBoundedHeight -> maxWidth to (maxWidth / videoAspectRatio).roundToInt()
            !constraints.hasBoundedWidth -> (maxHeight * videoAspectRatio).roundToInt() to maxHeight
            (maxWidth.toFloat() / maxHeight > videoAspectRatio) == (resizeMode == ResizeMode.Fit) ->
                (maxHeight * videoAspectRatio).roundToInt() to maxHeight
            else -> maxWidth to (maxWidth / videoAspectRatio).roundToInt()
        }
        val placeable = measurable.measure(Constraints.fixed(width, height))
        // A zoomed box larger than the space is centred on it.
        val layoutWidth = width.coerceAtMost(maxWidth)
        val layoutHeight = height.coerceAtMost(maxHeight)
        layout(layoutWidth, layoutHeight) {
            placeable.place((layoutWidth - width) / 2, (layoutHeight - height) / 2)
        }
    }

/** Elapsed time as "mm:ss", or "h:mm:ss" from one hour on; 95_000 ms gives "01:35". */
fun timeString(millis: Long): String {
    val totalSeconds = millis.coerceAtLeast(0) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
