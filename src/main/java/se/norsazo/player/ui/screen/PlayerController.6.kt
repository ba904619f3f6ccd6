package se.norsazo.player.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.FloatingActionButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.seconds
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.ui.R
import se.norsazo.player.ui.utils.timeString

@Composable
internal fun TimeDetail(progressState: ProgressState) {
    // Without loaded media nothing is drawn, so the row takes no space.
    if (progressState is ProgressState.WithMedia) {
        val length = progressState.durationMillis
        val progress = progressState.progressMillis

        val time = timeString(length)
        val progressTime = timeString(progress)
        // The summary holds both the elapsed time and the total length, so a screen reader
        // announces progress as one phrase on the elapsed-time text.
        val accessibilityTimeProgressSummary = stringResource(
            id = R.string.accessibility_video_progress,
            progressTime,
            time
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = progressTime,
                color = Color.White,
                modifier = Modifier
                    .padding(start = 16.dp)
                    .semantics { contentDescription = accessibilityTimeProgressSummary }
            )
            // The total length has no custom description because the elapsed-time text already
            // announces it.
            Text(text = time, modifier = Modifier.padding(end = 16.dp), color = Color.White)
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun Controllers(
    player: MediaPlayer,
    modifier: Modifier = Modifier,
    onTap: () -> Unit
) {
    // Reading the collected value here recomposes the row on each player state change, which
    // switches the skip and seek buttons between their active and empty forms.
    val playerState = player.playerState.collectAsState().value
    Row(
        // Every touch counts as a tap but is not consumed, so the buttons still receive it.
        modifier = modifier.pointerInteropFilter {
            // This runs for every motion event the row sees, so a single touch with down, move and
            // up events can call onTap more than once.
            onTap()
            false
        },
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SkipBackButton(state = playerState, player = player)
        // The four equal-weight spacers split the leftover width evenly, so the gaps between the
        // five buttons match whether or not the outer buttons are visible.
        Spacer(modifier = Modifier.weight(1f))
        SeekBackButton(state = playerState, player = player)
        Spacer(modifier = Modifier.weight(1f))
        PlayPauseButton(player = player)
        Spacer(modifier = Modifier.weight(1f))
        SeekForwardButton(state = playerState, player = player)
        Spacer(modifier = Modifier.weight(1f))
        SkipForwardButton(state = playerState, player = player)
    }
}

@Composable
fun PlayPauseButton(player: MediaPlayer) {
    // The icon and its spoken description switch together whenever the player starts or stops.
    val isPlaying by player.isPlaying.collectAsState()
    FloatingActionButton(
        onClick = { player.togglePlay() },
        backgroundColor = colorResource(id = R.color.main_primary),
        elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
        content = {
            Icon(
                painter = painterResource(
                    if (isPlaying) R.drawable.ic_play_pause
                    else R.drawable.ic_play_no_pause
                ),
                contentDescription = stringResource(
                    if (isPlaying) R.string.play_pause
                    else R.string.play
                ),
                tint = Color.White,
            )
        }
    )
}

@Composable
private fun SkipBackButton(
    state: PlayerState,
    player: MediaPlayer,
    drawable: Int = R.drawable.ic_play_previous
) {
    if (state.hasCurrentItem()) {
        // Uses tryResetingFirstItem = true when calling playPrevious.
        FloatingActionButton(
            onClick = { player.playPrevious(tryResetingFirstItem = true) },
            backgroundColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
            content = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.play_previous),
                    tint = Color.White
                )
            }
        )
    } else {
        // The disabled button keeps its slot with a transparent icon and a no-op click, so the
        // five-slot spacing in Controllers stays the same and the play/pause button does not shift
        // when an item appears or goes away.
        FloatingActionButton(
            onClick = {},
            contentColor = colorResource(R.color.main_primary),
            backgroundColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
            content = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.play_previous),
                    tint = Color.Transparent
                )
            }
        )
    }
}

@Composable
private fun SeekBackButton(
    state: PlayerState,
    player: MediaPlayer,
    drawable: Int = R.drawable.ic_seek_back
) {
    if (state.hasCurrentItem()) {
        FloatingActionButton(
            onClick = {
                player.seekRelative(-10.seconds.inWholeMilliseconds)
            },
            backgroundColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
            content = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.seek_back),
                    tint = Color.White
                )
            }
        )
    } else {
        FloatingActionButton(
            onClick = {},
            contentColor = colorResource(R.color.main_primary),
            backgroundColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
            content = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.seek_back),
                    tint = Color.Transparent
                )
            }
        )
    }
}

@Composable
private fun SkipForwardButton(
    state: PlayerState,
    player: MediaPlayer,
    drawable: Int = R.drawable.ic_play_next
) {
    // Skipping forward needs a following item, while skipping back only needs a current item.
    if (state.hasNext()) {
        FloatingActionButton(
            onClick = { player.playNext() },
            backgroundColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
            content = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.play_next),
                    tint = Color.White
                )
            }
        )
    } else {
        FloatingActionButton(
            onClick = {},
            backgroundColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
            content = {
                Icon(
                    painter = painterResource(R.drawable.ic_play_next),
                    contentDescription = stringResource(R.string.play_next),
                    tint = Color.Transparent
                )
            }
        )
    }
}

@Composable
private fun SeekForwardButton(
    state: PlayerState,
    player: MediaPlayer,
    drawable: Int = R.drawable.ic_seek_forward
) {
    if (state.hasCurrentItem()) {
        FloatingActionButton(
            onClick = {
                player.seekRelative(30.seconds.inWholeMilliseconds)
            },
            backgroundColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
            content = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.seek_forward),
                    tint = Color.White
                )
            }
        )
    } else {
        FloatingActionButton(
            onClick = {},
            contentColor = colorResource(R.color.main_primary),
            backgroundColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp),
            content = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.seek_back),
                    tint = Color.Transparent
                )
            }
        )
    }
}
