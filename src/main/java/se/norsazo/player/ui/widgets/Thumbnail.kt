/*
 * Shows a scrubbing preview above a seek bar: one cell cut from a sprite sheet, with a time label
 * and a downward triangle pointer under it. ThumbnailView loads the sprite through Coil in a
 * LaunchedEffect keyed on the Thumbnail. On each recomposition it computes a clamped horizontal
 * offset from the scrub pixel position and uses getRect to pick the cell for the scrub time. The
 * cropped cell and the positionIndicator slot both receive that same offset, and until a bitmap
 * arrives only the 30 dp indicator row is laid out.
 */
package se.norsazo.player.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmapOrNull
import coil.Coil
import coil.request.ImageRequest
import coil.size.Size
import coil.target.Target
import se.norsazo.player.common.model.tracks.Thumbnail
import se.norsazo.player.ui.theme.typographyMobile
import se.norsazo.player.ui.utils.currentWindowInfo
import se.norsazo.player.ui.utils.drawCroppedImage
import se.norsazo.player.ui.utils.timeString
import se.norsazo.player.ui.utils.toPx
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * By default rightBound is the window width minus half the preview width and a 16 dp margin. The
 * default positionIndicator places its label 56 dp left of scrubPositionPx and does not use the
 * Int offset it is given.
 */
@Suppress("LongParameterList")
@Composable
fun ThumbnailView(
    scrubPositionMillis: Long,
    scrubPositionPx: Float,
    thumbnail: Thumbnail?,
    height: Dp = 90.dp,
    width: Dp = 160.dp,
    leftBound: Float = 16.dp.toPx(LocalDensity.current),
    rightBound: Float = currentWindowInfo().widthDp.toPx(LocalDensity.current) -
            (width / 2).toPx(LocalDensity.current).toInt() - 16.dp.toPx(LocalDensity.current),
    shape: Shape = RectangleShape,
    elevationDp: Dp = 0.dp,
    shadowColor: Color = Color.Black,
    border: BorderStroke = BorderStroke(1.dp, Color.White),
    positionIndicator: @Composable (Int) -> Unit = {
        PositionIndicator(
            scrubPositionPx - 56.dp.toPx(LocalDensity.current),
            scrubPositionMillis
        )
    },
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The loaded sprite survives recomposition, and only non-null results are stored into it. So a
    // failed load leaves any earlier sprite on screen.
    var bitmap: ImageBitmap? by remember { mutableStateOf(null) }
    var thumbnailPosition by remember { mutableIntStateOf(0) }
    thumbnail?.run {
        // Because this is keyed on thumbnail, a new Thumbnail starts a new load while the previous
        // sprite stays visible until the new one replaces it.
        LaunchedEffect(thumbnail) {
            getBitmap(context, thumbnail)?.let { bitmap = it }
        }
    }
    // The 30 dp covers the label and pointer row; the image height is added only once a sprite is
    // available.
    val columnHeight = if (bitmap == null) 30.dp else 30.dp + height
    thumbnailPosition = getPosition(scrubPositionPx, width, leftBound, rightBound, density)
    Column(
        modifier = Modifier
            .width(width)
            .height(columnHeight),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        bitmap?.let {
            thumbnail?.run {
                // The cell rectangle comes back in float sprite pixels and is truncated to ints
                // for the Android Rect handed to drawCroppedImage.
                val cellRect = getRect(scrubPositionMillis, density, thumbnail)
                val srcRect = android.graphics.Rect(
                    cellRect.left.toInt(),
                    cellRect.top.toInt(),
                    cellRect.right.toInt(),
                    cellRect.bottom.toInt()
                )
                // The border is drawn before clip, and the shadow uses clip = false, so clipping
                // to shape affects only the drawn image.
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier
                        .size(width, height)
                        .offset { IntOffset(thumbnailPosition, 0) }
                        .border(border, shape)
                        .shadow(elevation = elevationDp, clip = false, spotColor = shadowColor)
                        .clip(shape)
                        .drawCroppedImage(srcRect, it.asAndroidBitmap(), width, height),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // The indicator receives the same clamped offset as the image.
        positionIndicator(thumbnailPosition)
    }
}

@Composable
private fun getPosition(
    scrubPositionPx: Float,
    width: Dp,
    leftBound: Float,
    rightBound: Float,
    density: Density
): Int {
    // The preview starts one third of its width left of the finger. At density 2 with width 160 dp
    // (320 px), a scrub at 500 px gives 500 − 106.67 = 393.33, truncated to 393.
    var position = (scrubPositionPx - (width / 3).toPx(LocalDensity.current)).toInt()
    // Clamping example with the default leftBound of 32 px at density 2: a scrub at 100 px gives
    // −6, which is at or below 32 and becomes 32. The right limit is rightBound minus half the
    // width.
    when {
        position <= leftBound -> {
            position = leftBound.roundToInt()
        }
        position >= rightBound - ((width / 2).toPx(density).toInt()) -> {
            position = rightBound.roundToInt() - ((width / 2).toPx(density).toInt())
        }
    }
    return position
}

@Composable
fun PositionIndicator(
    scrubPositionPx: Float,
    scrubPositionMillis: Long,
    label: @Composable () -> Unit = {
        Text(
            text = timeString(scrubPositionMillis),
            Modifier
                .offset { IntOffset(scrubPositionPx.roundToInt(), 0) }
                .background(Color.White)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            style = typographyMobile.body1.copy(color = Color.Black)
        )
    },
    indicator: @Composable (Float) -> Unit = { viewWidth ->
        Indicator(
            scrubPositionPx.roundToInt() + (viewWidth / 2).roundToInt() - 6.dp
                .toPx(LocalDensity.current)
                .roundToInt(),
            0
        )
    },
) {
    val density = LocalDensity.current
    // This starts as a 56 dp guess until onGloballyPositioned reports the measured width, which
    // then recomposes the pointer.
    var viewWidth by remember { mutableStateOf(56.dp.toPx(density)) }
    Column(
        modifier = Modifier.onGloballyPositioned { viewWidth = it.size.width.toFloat() },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        label()
        // The default pointer x is scrubPositionPx + viewWidth/2 − 6 dp. At density 2 with scrub
        // 200 and a measured width of 112 px, that gives 200 + 56 − 12 = 244.
        indicator(viewWidth)
    }
}


@Composable
fun Indicator(
    x: Int,
    y: Int,
) {
    // Size is set before offset, so the 16 dp box keeps its layout slot and is only shifted when
    // drawn.
    Canvas(
        modifier = Modifier
            .width(16.dp)
            .height(16.dp)
            .offset { IntOffset(x, y) },
        onDraw = {
            val trianglePath = Path().apply {
                // The path runs along the top edge and down to the bottom centre, drawing a
                // triangle that points down at the bar.
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width / 2, size.height)
                close()
            }
            drawPath(trianglePath, Color.White)
        }
    )
}

// Picks the sprite cell for the given progress, inset by a few pixels on each side.
fun getRect(progress: Long, density: Density, thumbnailReference: Thumbnail): Rect {
    // A zero cell size falls back to the 160×90 dp default, converted to pixels.
    val defaultWidth = thumbnailReference.thumbnailWidth.takeIf { it != 0 }
        ?: 160.dp.toPx(density).toInt()
    val defaultHeight = thumbnailReference.thumbnailHeight.takeIf { it != 0 }
        ?: 90.dp.toPx(density).toInt()

    // Without a grid, the rectangle covers only the first cell, starting at the sprite's origin.
    return if (thumbnailReference.columns != 0 && thumbnailReference.rows != 0) {
        val timeBetween = thumbnailReference.timeBetweenPicturesInMillis.takeIf { it != 0 } ?: 1000
        // The index is capped at the last cell. For example, with 5×5 cells, 1000 ms spacing and
        // progress 12,345, the index is 12; progress beyond 24,999 stays at 24.
        val thumbnailNumber = min(progress / timeBetween, thumbnailReference.columns * thumbnailReference.rows - 1L)
        // Cells are numbered row-major. With 160×90 cells, index 12 lands in column 2, row 2,
        // giving the rect (322, 182, 476, 266).
        val leftOffset = thumbnailNumber % thumbnailReference.columns
        val topOffset = thumbnailNumber / thumbnailReference.columns
        val spriteLeftOffset = leftOffset * defaultWidth
        val spriteTopOffset = topOffset * defaultHeight

        Rect(
            (spriteLeftOffset + 2).toFloat(),
            (spriteTopOffset + 2).toFloat(),
            (spriteLeftOffset + defaultWidth - 4).toFloat(),
            (spriteTopOffset + defaultHeight - 4).toFloat()
        )
    } else {
        Rect(
            2f,
            2f,
            defaultWidth.toFloat() - 4,
            defaultHeight.toFloat() - 4
        )
    }
}

suspend fun getBitmap(
    context: Context,
    thumbnail: Thumbnail,
): ImageBitmap? {
    // This variable is filled only by the target's onSuccess while execute runs. An error, or a
    // drawable that cannot become a Bitmap, leaves it null.
    var bitmap: Bitmap? = null
    val imageRequest = ImageRequest.Builder(context)
        .data(thumbnail.data())
        // The sprite's cells are addressed in its own pixels, so it must not be scaled down.
        .size(Size.ORIGINAL)
        .target(
            object : Target {
                override fun onSuccess(result: Drawable) {
                    bitmap = result.toBitmapOrNull()
                }

                override fun onError(error: Drawable?) {}

                override fun onStart(placeholder: Drawable?) {}
            }
        )
        .build()

    val imageLoader = Coil.imageLoader(context)
    // execute suspends until the request finishes, so the callback has already run by the time
    // bitmap is read on the next line.
    imageLoader.execute(imageRequest)
    return bitmap?.asImageBitmap()
}
