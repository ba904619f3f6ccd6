package se.norsazo.player.ui.screen

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.ui.R
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel
import se.norsazo.player.ui.widgets.ProgressBar
import se.norsazo.player.ui.widgets.TimeBarProgress

@Composable
fun ProgressIndicators(
    player: MediaPlayer,
    videoControllerViewModel: VideoControllerViewModel,
    metadataViews: @Composable () -> Unit = {
        MetaDataViews(player, videoControllerViewModel.state.collectAsState().value)
    },
    progressView: @Composable () -> Unit = {
        ProgressView(
            player,
            Modifier.height(24.dp),
            videoControllerViewModel = videoControllerViewModel,
        )
    },
) {
    // Metadata is emitted before the progress view, so it comes first in the parent's layout
    // order.
    metadataViews()
    progressView()
}

/**
 * Progress bar of the current media item, hidden for simulcasts.
 * Live media is drawn with the red live colours instead of [playedColor].
 */
@Composable
fun ProgressView(
    player: MediaPlayer,
    modifier: Modifier = Modifier,
    playedColor: Color = MaterialTheme.colors.primary,
    timeBarProgressView: @Composable (
        max: Float,
        progress: Float,
        buffered: Float,
    ) -> Unit = { _, progress, buffered ->
        val currentPlayerState = player.playerState.collectAsState().value
        val playedColor =
            if (currentPlayerState.currentMediaItem().isMediaLive()) {
                // Live media always uses the red live colour, even when a caller passes its own
                // playedColor.
                colorResource(R.color.red_2)
            } else {
                // This refers to the ProgressView parameter, which the local val of the same name
                // shadows only after this point.
                playedColor
            }
        val unplayedColor =
            if (currentPlayerState.currentMediaItem().isMediaLive()) {
                colorResource(R.color.red_1_50_alpha)
            } else {
                // Non-live unplayed track is always grey, whatever playedColor is.
                colorResource(R.color.grey_1)
            }
        TimeBarProgress(
            progress,
            buffered,
            playedColor = playedColor,
            unplayedColor = unplayedColor
        )
    },
    scrubber: @Composable (dragging: Boolean, live: Boolean) -> Unit = { dragging, live ->
    },
    videoControllerViewModel: VideoControllerViewModel
) {
    // Simulcast items draw no bar at all, so none of the callbacks below are wired up. Reading
    // playerState here makes the bar appear or vanish when the current item changes.
    if (player.playerState.collectAsState()
            .value
            .currentMediaItem()
            .isSimulcast()
    ) return

    // onSeek undoes both flags that onDragStart sets, after the seek is issued.
    ProgressBar(
        player = player,
        modifier = modifier,
        playedColor = playedColor,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        onDragStart = {
            // Display the thumbnail view once dragging starts
            videoControllerViewModel.setThumbnailVisibility(true)
            // Keep the controllers visible while dragging
            videoControllerViewModel.keepControllersVisible(true)
        },
        onScrubPositionMillis = {
            videoControllerViewModel.setScrubPositionMillis(it)
        },
        onSeek = {
            player.seekTo(it)
            videoControllerViewModel.keepControllersVisible(false)
            videoControllerViewModel.setThumbnailVisibility(false)
        },
        onScrubPositionPx = {
            videoControllerViewModel.setScrubPositionPx(it)
        },
        onLiveEdgePositionPx = {
            videoControllerViewModel.setLiveEdgePositionPx(it)
        },
        timeBarProgressView = timeBarProgressView,
        scrubber = scrubber
    )
}
