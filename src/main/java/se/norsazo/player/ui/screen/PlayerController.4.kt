package se.norsazo.player.ui.screen

import android.text.format.DateUtils
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.util.Locale
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Thumbnail
import se.norsazo.player.ui.R
import se.norsazo.player.ui.viewmodel.VideoControllerState
import se.norsazo.player.ui.widgets.LiveIndicator

/**
 * The default thumbnail fills the {format} and {width} placeholders of the thumbnail template. Its
 * label divides by 1000 because formatElapsedTime takes seconds: 95000 ms becomes "01:35".
 */
@Composable
fun MetaDataViews(
    player: MediaPlayer,
    controllerState: VideoControllerState,
    thumbnailView: @Composable (Long, Float, Thumbnail) -> Unit = { millis, position, thumbnail ->
        Thumbnail(
            position = with(LocalDensity.current) { position.toDp() },
            uri = thumbnail.replace("{format}", "jpg").replace("{width}", "320"),
            animationDurationMillis = VALUE_ANIMATION_DURATION,
            text = DateUtils.formatElapsedTime(millis / 1000),
        )
    },
    timeDetail: @Composable (Boolean, PlayerState, ProgressState) -> Unit = { thumbnailVisibility, playerState, progressState ->
        PlayerViewTimer(
            thumbnailVisibility = thumbnailVisibility,
            thumbnailDuration = VALUE_ANIMATION_DURATION,
            playerState = playerState,
            progressState = progressState,
        )
    },
    liveIndicator: @Composable (Float, PlayerState, ProgressState) -> Unit = { position, playerState, progressState ->
        if (!playerState.currentMediaItem().isSimulcast() &&
            playerState.currentMediaItem().isMediaLive()
        ) {
            // Shown only for live items that are not simulcast; otherwise the default slot draws
            // nothing.
            LiveIndicator(
                position,
                stringResource(R.string.live).uppercase(Locale.ROOT),
            ) {
                // Tapping the indicator seeks to progressState.duration, the end of the available
                // range, using the state from the latest recomposition.
                player.seekTo(progressState.duration)
            }
        }
    },
) {
    // Each emission from either flow recomposes this whole overlay.
    val playerState by player.playerState.collectAsState()
    val progressState by player.progressState.collectAsState()
    Box(
        Modifier,
        contentAlignment = Alignment.BottomStart,
    ) {
        // Later Box children draw on top, so the live indicator and thumbnail overlay the timer.
        timeDetail(controllerState.thumbnailVisibility, playerState, progressState)
        liveIndicator(
            controllerState.liveEdgePositionPx,
            playerState,
            progressState,
        )
        if (playerState.currentMediaItem().isOnDemand() &&
            controllerState.thumbnailVisibility
        ) {
            // This cast throws a ClassCastException unless currentMedia is MediaTrack.OnDemand, so
            // keep it behind the isOnDemand() check above.
            thumbnailView(
                controllerState.scrubPositionMillis,
                controllerState.scrubPositionPx,
                (playerState.currentMedia as MediaTrack.OnDemand).thumbnail,
            )
        }
    }
}

/**
 * The default title collects playerState itself, so it updates without the caller passing state
 * in.
 */
@Composable
fun TopBar(
    player: MediaPlayer,
    isVisible: Boolean,
    navigationIcon: (@Composable () -> Unit)? = null,
    title: @Composable () -> Unit = {
        val playerState by player.playerState.collectAsState()
        val metadata = playerState.currentMediaItem()
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = metadata.title,
                color = MaterialTheme.colors.onBackground,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The subtitle line is omitted when subtitle is null.
            metadata.subtitle?.let { subtitle ->
                Text(
                    text = subtitle,
                    color = Color.Gray,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    },
    actions: @Composable RowScope.() -> Unit = {},
) {
    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn() + slideInVertically(),
        exit = fadeOut() + slideOutVertically(),
    ) {
        // A transparent background leaves the content behind the bar visible.
        TopAppBar(
            title = title,
            navigationIcon = navigationIcon,
            actions = actions,
            backgroundColor = Color.Transparent,
        )
    }
}
