/*
 * Draws a tappable live badge above a small downward triangle, both shifted sideways toward a
 * pixel position the caller supplies. The badge's offset is clamped so it stays at least 8dp from
 * the left edge and no further right than the window width minus 56dp, while the triangle's offset
 * is not clamped. The column's measured width is stored in state after each layout and feeds the
 * triangle's offset, so the triangle moves once the real width is known.
 */
package se.norsazo.player.ui.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import se.norsazo.player.ui.R
import se.norsazo.player.ui.theme.typographyMobile
import se.norsazo.player.ui.utils.currentWindowInfo
import se.norsazo.player.ui.utils.toPx

@Composable
fun LiveIndicator(
    liveEdgePositionPx: Float,
    label: String = stringResource(R.string.live).uppercase(),
    color: Color = colorResource(R.color.red_1),
    onClick: () -> Unit
) {
    // Runs with the current Density as receiver so the dp.toPx() conversions below give pixels for
    // this screen.
    LocalDensity.current.run {
        val windowInfo = currentWindowInfo()
        // Holds 56dp in pixels until the first layout reports the column's actual width.
        var viewWidth by remember { mutableFloatStateOf(56.dp.toPx(this)) }
        Column(
            modifier = Modifier.onGloballyPositioned { coordinates ->
                viewWidth = coordinates.size.width.toFloat()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .offset {
                        // Keep the label horizontally inside the window bounds
                        val x = liveEdgePositionPx.toInt()
                        // Example at density 2 on a 400dp window: the bounds are 16px and 800 -
                        // 112 = 688px, so x = 5 puts the badge at 16, x = 700 puts it at 688, and
                        // x = 300 stays at 300.
                        when {
                            x < 8.dp.toPx() -> IntOffset(
                                x = 8.dp.toPx().toInt(),
                                y = 0
                            )
                            // The right bound subtracts 56dp, the same width used as the starting
                            // value of viewWidth.
                            x > windowInfo.widthDp.toPx() - 56.dp.toPx().toInt() -> IntOffset(
                                x = (windowInfo.widthDp.toPx() - 56.dp.toPx().toInt()).toInt(),
                                y = 0
                            )
                            else -> IntOffset(
                                x = x,
                                y = 0
                            )
                        }
                    }
                    .clickable { onClick() },
                contentAlignment = Alignment.TopStart
            ) {

                // Background comes before padding in the chain, so the colour also fills the
                // padded area around the text.
                Text(
                    text = label,
                    style = typographyMobile.body1,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(color)
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
            // The path is sized as if 16dp by 16dp but only reaches half that height, so its apex
            // sits 8dp down, fits the 8dp-tall canvas and points downward.
            Canvas(
                modifier = Modifier
                    .width(16.dp)
                    .height(8.dp)
                    .offset {
                        // Shifting the 16dp-wide canvas back by 8dp centres the apex at
                        // liveEdgePositionPx plus half the measured column width.
                        IntOffset(
                            x = (liveEdgePositionPx + viewWidth / 2 - 8.dp.toPx()).toInt(),
                            y = 0
                        )
                    },
                onDraw = {
                    val width = 16.dp.toPx()
                    val height = 16.dp.toPx()
                    val path = Path()
                    path.moveTo(0f, 0f)
                    path.lineTo(width, 0f)
                    path.lineTo(width / 2, height / 2)
                    drawPath(
                        path = path,
                        color = color,
                    )
                })
        }


    }
}

@Preview
@Composable
fun PreviewLiveIndicator() {
    // With position 0 the badge is pushed to the 8dp minimum, while the triangle still uses the
    // raw 0.
    LiveIndicator(liveEdgePositionPx = 0f, onClick = {})
}
