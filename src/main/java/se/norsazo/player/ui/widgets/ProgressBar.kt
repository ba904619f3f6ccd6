/*
 * Draws a media time bar that follows a MediaPlayer's progress state and lets the user scrub it
 * with a horizontal drag. ProgressBar collects the player's progress and turns millisecond
 * positions into fractions of the duration. It hands those fractions to three slots: a progress
 * track, highlight markers and a scrubber. By default the track is drawn by TimeBarProgress and
 * the scrubber by TimeBarScrubber. While a drag runs, a local scrub position replaces the player
 * position for the playhead, and the private helpers map drag pixels to milliseconds and fractions
 * back to pixel offsets using a bound width and the measured scrubber width.
 */
package se.norsazo.player.ui.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.tracks.Highlight

/**
 * Time bar composable
 *
 * @param player The [MediaPlayer]
 * @param modifier
 * @param enabled TimeBar is enabled
 * @param playedColor Color of time played
 * @param contentPadding Content padding around the progress bar, must be non-negative
 * @param scrubberEnabledSize Scrubber diameter when enabled
 * @param scrubberDraggedSize Scrubber diameter when enabled & dragging
 * @param scrubberCenterAsAnchor Anchors the scrubber in the progress bar center
 * @param highlights List of highlights, see [Highlight]
 * @param onScrubStart The start of scrub and initial value, fired when scrub starts
 * @param onScrubMove Value on move, fired when scrub moves
 * @param onScrubStop Final value, fired when scrub ends
 * @param onScrubberPosition if provided return the position of the scrubber
 * @param liveIndicatorPosition if provided return the position of live indicator
 * @param highlight Composable slot for highlight, default show [TimeBarHighlight]
 * @param progress Composable slot for progress bar, default show [TimeBarProgress]
 * @param scrubber Composable slot for scrubber, default shows [TimeBarScrubber]
 */
@Suppress("LongMethod", "LabeledExpression", "CyclomaticComplexMethod", "LongParameterList")
@Composable
fun ProgressBar(
    player: MediaPlayer,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    playedColor: Color = Color.Green,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    scrubberEnabledSize: Dp = 16.dp,
    scrubberDraggedSize: Dp = 18.dp,
    scrubberCenterAsAnchor: Boolean = true,
    highlights: List<Highlight> = emptyList(),
    onScrubStart: ((Long) -> Unit)? = null,
    onScrubMove: ((Long) -> Unit)? = null,
    onScrubStop: ((Long) -> Unit)? = null,
    onScrubberPosition: ((Float) -> Unit)? = null,
    liveIndicatorPosition: ((Float) -> Unit)? = null,
    highlight: @Composable (Highlight) -> Unit = { _ -> TimeBarHighlight() },
    progress: @Composable (Float, Float, Float) -> Unit =
        { _: Float, playedRelative: Float, bufferedRelative: Float ->
            TimeBarProgress(
                played = playedRelative,
                buffered = bufferedRelative,
                modifier = Modifier.height(4.dp),
                playedColor = playedColor
            )
        },
    scrubber: @Composable (
        enabled: Boolean,
        scrubbing: Boolean,
    ) -> Unit =
        { enabled: Boolean, scrubbing: Boolean ->
            TimeBarScrubber(
                enabled,
                scrubbing,
                enabledSize = scrubberEnabledSize,
                draggedSize = scrubberDraggedSize
            )
        }
) {
    // Collected as state, so each new progress value from the player recomposes the bar; the four
    // values below all come from that one snapshot.
    val progressState by player.progressState.collectAsState()
    val timeInMillisProgress = progressState.progressMillis()
    val durationMillis = progressState.durationMillis()
    val bufferedMillis = progressState.bufferedPositionMillis()
    val liveEdgeMillis = progressState.liveEdgePosition

    val layoutDirection = LocalLayoutDirection.current
    // Padding is resolved for the current layout direction, so start and end are checked as left
    // and right; any negative side throws IllegalArgumentException during composition.
    require(
        contentPadding.calculateLeftPadding(layoutDirection) >= 0.dp &&
            contentPadding.calculateTopPadding() >= 0.dp &&
            contentPadding.calculateRightPadding(layoutDirection) >= 0.dp &&
            contentPadding.calculateBottomPadding() >= 0.dp
    ) { "Padding must be non-negative" }

    // Wrapped in a state so the derived state, which is created once without keys, reads the
    // latest player position rather than the value captured at first composition.
    val updatedTimeMillisProgress = rememberUpdatedState(timeInMillisProgress)
    // A missing live edge counts as 0 ms; this value is only used to place the live indicator.
    val updatedLiveEdge by rememberUpdatedState(liveEdgeMillis ?: 0L)

    // Remember updated scrubbing listeners
    val updatedOnScrubStart = rememberUpdatedState(onScrubStart)
    // The draggable's callbacks outlive a single composition, so they read the listeners through
    // these states and call the ones from the latest composition.
    val updatedOnScrubMove = rememberUpdatedState(onScrubMove)
    val updatedOnScrubStop = rememberUpdatedState(onScrubStop)

    BoxWithConstraints(
        modifier = modifier
            .clipToBounds(),
    ) {
        // Both survive recomposition; isScrubbing is true from drag start until drag stop.
        val isScrubbing = remember { mutableStateOf(false) }
        val scrubbingTimeMillisProgress = remember { mutableLongStateOf(0L) }
        // When idle, the scrub position is copied from the player on every composition, so the
        // second progress fraction matches the player and the first delta of a drag starts from
        // the shown playhead.
        if (!isScrubbing.value) {
            scrubbingTimeMillisProgress.longValue = timeInMillisProgress
        }
        // While scrubbing the scrubbed position is shown, otherwise the player position
        val shownTimeMillisProgress by remember {
            derivedStateOf {
                isScrubbing.playheadPositionMs(scrubbingTimeMillisProgress, updatedTimeMillisProgress)
            }
        }
        val pixelDensity = LocalDensity.current
        val paddingLeft: Float = pixelDensity.run { contentPadding.calculateLeftPadding(layoutDirection).toPx() }
        val paddingRight: Float = pixelDensity.run { contentPadding.calculateRightPadding(layoutDirection).toPx() }
        // Track width in pixels inside the horizontal padding, e.g. a maxWidth of 360 with 16 px
        // on each side gives 328.
        val width: Float = constraints.maxWidth - paddingLeft - paddingRight
        // Measured pixel width of the scrubber box; it is 0 until the first layout pass reports a
        // size.
        val scrubberWidth = remember { mutableIntStateOf(0) }
        // Pixel span that fractions 0 to 1 map onto; recreated when the track width or anchor mode
        // changes, and re-derived when the measured scrubber width changes.
        val boundWidth = remember(width, scrubberCenterAsAnchor) {
            derivedStateOf {
                scrubberWidth.boundWidth(scrubberCenterAsAnchor, width)
            }
        }
        // Fraction of the duration that the playhead shows, e.g. 30 000 of 120 000 ms gives 0.25;
        // a zero or negative duration gives 0, so there is no division by zero. It is keyed on the
        // duration because the lambda captures that value directly.
        val positionFraction = remember(durationMillis) {
            derivedStateOf {
                if (durationMillis > 0) shownTimeMillisProgress.toFloat() / durationMillis else 0f
            }
        }

        // A duration of exactly 0 still allows dragging and shows the scrubber, while highlights
        // and the live indicator need a positive duration.
        val dragEnabled = enabled && durationMillis >= 0
        val draggableState =
            rememberDraggableState(onDelta = { delta ->
                scrubbingTimeMillisProgress.dragUpdate(delta, positionFraction, boundWidth, durationMillis, updatedOnScrubMove)
            })
        // Timebar content
        Box(
            modifier = Modifier
                .fillMaxSize()
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Horizontal,
                    enabled = dragEnabled,
                    startDragImmediately = true,
                    onDragStarted = { startPosition ->
                        dragStartScrub(
                            startPosition,
                            paddingLeft,
                            durationMillis,
                            isScrubbing,
                            scrubberCenterAsAnchor,
                            scrubberWidth,
                            boundWidth,
                            scrubbingTimeMillisProgress,
                            updatedOnScrubStart,
                        )
                    },
                    onDragStopped = {
                        isScrubbing.dragStopScrub(updatedOnScrubStop, scrubbingTimeMillisProgress)
                    },
                )
                .padding(contentPadding)
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The slot receives the player's fraction, then the scrub fraction (equal to the
                // player's when idle), then the live edge fraction, falling back to the buffered
                // position when there is no live edge. The default slot ignores the first and
                // draws the second as played.
                progress(
                    if (durationMillis > 0) updatedTimeMillisProgress.value.toFloat() / durationMillis else 0f,
                    if (durationMillis > 0) scrubbingTimeMillisProgress.longValue.toFloat() / durationMillis else 0f,
                    if (durationMillis > 0) (liveEdgeMillis?.toFloat() ?: bufferedMillis.toFloat())
                        .div(durationMillis) else 0f
                )
                if (durationMillis > 0) {
                    // Reported during composition, in pixels relative to the padded track, with
                    // the same half-scrubber shift as the playhead.
                    liveIndicatorPosition?.invoke(
                        getOffsetX(boundWidth, scrubberWidth, updatedLiveEdge.toFloat() / durationMillis)
                    )
                }
            }
            if (durationMillis > 0) {
                for (highlightItem in highlights) {
                    // Each marker is placed in the layout phase through the offset lambda, and
                    // unbounded wrapping lets the highlight content keep its own size.
                    Box(
                        modifier = Modifier
                            .offset {
                                highlightItem.markerOffset(durationMillis, boundWidth, scrubberWidth)
                            }
                            .wrapContentSize(unbounded = true),
                    ) {
                        highlight(highlightItem)
                    }
                }
            }
            if (durationMillis >= 0) {
                // Sized to the larger scrubber diameter, so the measured width, and with it every
                // offset, stays the same when the scrubber grows during a drag.
                Box(
                    modifier = Modifier
                        .size(max(scrubberDraggedSize, scrubberEnabledSize))
                        .onGloballyPositioned { coordinates ->
                            scrubberWidth.updateScrubberWidth(coordinates)
                        }
                        .offset {
                            // Read in the placement phase. For example, fraction 0.5 on a 300 px
                            // bound width with a 48 px scrubber places the box at 150 - 24 = 126
                            // px.
                            playheadOffset(positionFraction, boundWidth, scrubberWidth)
                        }
                        .wrapContentSize(unbounded = true)
                ) {
                    scrubber(enabled, isScrubbing.value)
                    // Reported on each composition of this box; it is the same value the offset
                    // uses, before truncation to whole pixels.
                    onScrubberPosition?.invoke(getOffsetX(boundWidth, scrubberWidth, positionFraction.value))
                }
            }
        }
    }
}

/**
 * Draws a vertical marker 3 dp wide that fills the height it is given.
 */
@Suppress("MagicNumber")
@Composable
fun TimeBarHighlight(
    color: Color = Color.Black,
) {
    val highlightWidth = 3.dp
    Divider(
        modifier = Modifier.fillMaxHeight().width(highlightWidth),
        color = color,
        thickness = highlightWidth,
    )
}

/**
 * Paints the track in up to three adjoining bands from the left: played, buffered beyond the
 * played part, then unplayed to the end. On a 200 px canvas with played 0.25 and buffered 0.6, the
 * bands span 0–50, 50–120 and 120–200 px.
 */
@Suppress("MagicNumber")
@Composable
fun TimeBarProgress(
    played: Float,
    buffered: Float,
    modifier: Modifier = Modifier,
    playedColor: Color = MaterialTheme.colors.primary,
    bufferedColor: Color = Color(0xCCFFFFFF),
    unPlayedColor: Color = Color(0x33FFFFFF),
) {
    Canvas(
        modifier
            .fillMaxSize()
    ) {
        val canvasWidth = size.width
        var lastPosition = 0f
        // A played fraction of 0 or below draws no played band, and the buffered band then starts
        // at 0.
        if (played > 0f) {
            lastPosition = (played * canvasWidth)
            drawRect(
                playedColor,
                Offset(0f, 0f),
                Size(lastPosition, size.height),
            )
        }
        // If buffered is at or behind played, nothing is added here, and the unplayed band starts
        // where the played band ends.
        if (buffered > played) {
            val lastBuffered = canvasWidth * buffered
            drawRect(
                bufferedColor,
                Offset(lastPosition, 0f),
                Size(lastBuffered - lastPosition, size.height)
            )
            lastPosition = lastBuffered
        }
        // Skipped once the earlier bands reach or pass the right edge, e.g. when a fraction is 1
        // or more.
        if (lastPosition < size.width) {
            drawRect(unPlayedColor, Offset(lastPosition, 0f), Size(size.width - lastPosition, size.height))
        }
    }
}

/**
 * Draws the scrubber as a filled shape whose diameter follows the state: draggedSize while
 * scrubbing, enabledSize otherwise, and disabledSize (0 dp by default, so nothing shows) when
 * disabled.
 */
@Composable
fun TimeBarScrubber(
    enabled: Boolean,
    scrubbing: Boolean,
    modifier: Modifier = Modifier,
    enabledSize: Dp = 16.dp,
    disabledSize: Dp = 0.dp,
    draggedSize: Dp = 18.dp,
    color: Color = Color.White,
    shape: Shape = CircleShape
) {
    val scrubberSize: Dp = if (enabled) {
        if (scrubbing) {
            draggedSize
        } else {
            enabledSize
        }
    } else {
        disabledSize
    }
    Spacer(
        modifier
            .size(scrubberSize)
            .background(color = color, shape = shape),
    )
}

// Horizontal offset of a scrubber-wide box placed at the given fraction of the bar
private fun getOffsetX(boundWidth: State<Float>, scrubberWidth: MutableIntState, fraction: Float): Float =
    fraction * boundWidth.value - scrubberWidth.intValue / 2f

/**
 * With the center as anchor, the whole track width is used; otherwise one scrubber width is taken
 * off, e.g. a 328 px track with a 48 px scrubber leaves 280 px.
 */
private fun MutableIntState.boundWidth(scrubberCenterAsAnchor: Boolean, barWidth: Float) =
    if (scrubberCenterAsAnchor) {
        barWidth
    } else {
        barWidth - intValue
    }

/**
 * Runs when a drag begins: it marks scrubbing, jumps the scrub position to the touched point and
 * reports that position to the start listener.
 */
private suspend fun CoroutineScope.dragStartScrub(
    offset: Offset,
    contentLeftPadding: Float,
    durationMs: Long,
    scrubbing: MutableState<Boolean>,
    scrubberCenterAsAnchor: Boolean,
    scrubberWidth: MutableIntState,
    boundWidth: State<Float>,
    scrubPosition: MutableLongState,
    currentOnScrubStart: State<((Long) -> Unit)?>,
) {
    scrubbing.value = true
    // The touch offset includes the left padding, so it is moved into track coordinates first.
    val barX = offset.x - contentLeftPadding
    // Without the center anchor, the touch is treated as the scrubber's center, so half its width
    // is removed; this is integer division, so an odd width rounds down.
    val startPx = if (!scrubberCenterAsAnchor) barX - scrubberWidth.intValue / 2 else barX
    // For example, 164 px on a 328 px bound width with a 120 000 ms duration gives 60 000 ms;
    // touches left of the track or past its end are clamped to 0 or the duration.
    scrubPosition.longValue = (startPx / boundWidth.value * durationMs).roundToLong().coerceIn(0L, durationMs)
    currentOnScrubStart.value?.invoke(scrubPosition.longValue)
}

/**
 * Reports the final scrub position before clearing the flag; after that, the next composition
 * copies the player position back into the scrub state.
 */
private fun MutableState<Boolean>.dragStopScrub(
    currentOnScrubStop: State<((Long) -> Unit)?>,
    scrubPosition: MutableLongState,
) {
    currentOnScrubStop.value?.invoke(scrubPosition.longValue)
    value = false
}

/**
 * Turns a drag delta into a new scrub position: the shown fraction goes back to pixels, is
 * shifted, clamped to the track and scaled to milliseconds. For example, 0.5 on 280 px is 140 px,
 * and a delta of 28 gives 168 px, which is fraction 0.6, or 72 000 of 120 000 ms.
 */
private fun MutableLongState.dragUpdate(
    delta: Float,
    positionFraction: State<Float>,
    boundWidth: State<Float>,
    durationMs: Long,
    currentOnScrubMove: State<((Long) -> Unit)?>,
) {
    val absolutePx = positionFraction.value * boundWidth.value + delta
    val fraction = (absolutePx / boundWidth.value).coerceIn(0f, 1f)
    longValue = (fraction * durationMs).roundToLong()
    currentOnScrubMove.value?.invoke(longValue)
}

/**
 * Returns the pixel offset for the playhead at the current position fraction.
 *
 * ```kotlin
 * modifier = Modifier.offset { playheadOffset(positionFraction, boundWidth, scrubberWidth) }
 * ```
 */
private fun Density.playheadOffset(
    positionFraction: State<Float>,
    boundWidth: State<Float>,
    scrubberWidth: MutableIntState,
): IntOffset =
    IntOffset(getOffsetX(boundWidth, scrubberWidth, positionFraction.value).toInt(), 0)

/**
 * Picks the scrub position while the receiver flag is set and the player position otherwise;
 * because it runs inside derivedStateOf, both states are tracked as dependencies.
 */
private fun MutableState<Boolean>.playheadPositionMs(
    scrubPosition: MutableLongState,
    currentPosition: State<Long>,
): Long = if (value) scrubPosition.longValue else currentPosition.value

/**
 * Returns the pixel offset for a single highlight marker on the scrubber.
 *
 * ```kotlin
 * modifier = Modifier.offset { highlight.markerOffset(durationMs, boundWidth, scrubberWidth) }
 * ```
 */
private fun Highlight.markerOffset(
    durationMs: Long,
    boundWidth: State<Float>,
    scrubberWidth: MutableIntState,
): IntOffset {
    // Only called with a positive duration; the fraction is not clamped, so the marker follows the
    // position as given.
    val fraction = positionMillis.toFloat() / durationMs
    return IntOffset(getOffsetX(boundWidth, scrubberWidth, fraction).toInt(), 0)
}

/**
 * Stores the laid-out width in pixels; because it is a state write, the bound width and every
 * offset that reads it update after the scrubber's first layout.
 */
private fun MutableIntState.updateScrubberWidth(coordinates: LayoutCoordinates) {
    intValue = coordinates.size.width
}
