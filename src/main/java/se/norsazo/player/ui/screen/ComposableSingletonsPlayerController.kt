package se.norsazo.player.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.tracks.Thumbnail
import se.norsazo.player.ui.R
import se.norsazo.player.ui.widgets.ThumbnailView
import se.norsazo.player.ui.widgets.TimeBarScrubber

/**
 * Each lambda is built once when this object is first accessed, and every caller reuses that same
 * instance.
 */
internal object `ComposableSingletons$PlayerControllerKt` {
    val `lambda-1`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.go_back),
            tint = MaterialTheme.colors.onBackground
        )
    }

    val `lambda-2`: @Composable (Boolean, Boolean) -> Unit = { enabled, highlighted ->
        TimeBarScrubber(enabled, highlighted)
    }

    /**
     * A null thumbnail is passed unchanged to ThumbnailView.
     */
    val `lambda-3`: @Composable (Long, Float, Thumbnail?) -> Unit = { frame, width, thumbnail ->
        ThumbnailView(frame, width, thumbnail)
    }

    /**
     * Draws nothing when either check fails, and progressState is passed on only when TimeDetail
     * is drawn.
     */
    val `lambda-4`: @Composable (Boolean, PlayerState, ProgressState) -> Unit = { isGoingLive, playerState, progressState ->
        // Time details are not shown for simulcasts or while going live
        if (!playerState.currentMediaItem().isSimulcast && !isGoingLive) {
            TimeDetail(progressState)
        }
    }

    /**
     * Empty content, so the row draws nothing.
     */
    val `lambda-5`: @Composable RowScope.() -> Unit = {}

    val `lambda-6`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_speed),
            contentDescription = stringResource(R.string.playback_speed),
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }

    /**
     * Drawn at 44.dp, larger than the 24.dp speed and settings icons.
     */
    val `lambda-7`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_video_versions),
            contentDescription = stringResource(R.string.sound_and_subtitles),
            modifier = Modifier.size(44.dp),
            tint = Color.White
        )
    }

    val `lambda-8`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_settings),
            contentDescription = stringResource(R.string.settings_label),
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }

    /**
     * This slot and the three after it render nothing.
     */
    val `lambda-9`: @Composable () -> Unit = {}

    val `lambda-10`: @Composable () -> Unit = {}

    val `lambda-11`: @Composable () -> Unit = {}

    val `lambda-12`: @Composable () -> Unit = {}
}
