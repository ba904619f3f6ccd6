package se.norsazo.player.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.FloatingActionButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.ui.R

@Composable
private fun SeekForwardButton(
    state: PlayerState,
    player: MediaPlayer,
    @DrawableRes drawable: Int = R.drawable.ic_forward_15
) {
    when {
        state.isActive -> {
            // The transparent background and zero elevation leave only the white icon visible,
            // with no button surface or shadow.
            FloatingActionButton(
                onClick = { player.seekForward() },
                backgroundColor = Color.Transparent,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                ),
            ) {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.accessibility_player_txt_forward_15),
                    modifier = Modifier.size(40.dp),
                    tint = Color.White,
                )
            }
        }
        else -> {
            // When the player is inactive, an empty transparent button with a no-op click still
            // fills this slot, so the controls row keeps its shape without offering a seek.
            FloatingActionButton(
                onClick = {},
                backgroundColor = Color.Transparent,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                ),
            ) {
            }
        }
    }
}

@Composable
private fun SeekBackButton(
    state: PlayerState,
    player: MediaPlayer,
    @DrawableRes drawable: Int = R.drawable.ic_backward_15
) {
    when {
        state.isActive -> {
            FloatingActionButton(
                onClick = { player.seekBack() },
                backgroundColor = Color.Transparent,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                ),
            ) {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.accessibility_player_txt_replay_15),
                    modifier = Modifier.size(40.dp),
                    tint = Color.White,
                )
            }
        }
        else -> {
            FloatingActionButton(
                onClick = {},
                backgroundColor = Color.Transparent,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                ),
            ) {
            }
        }
    }
}

@Composable
private fun SkipBackButton(
    state: PlayerState,
    player: MediaPlayer,
    @DrawableRes drawable: Int = R.drawable.ic_play_previous
) {
    when {
        // Skip back depends on hasPrevious rather than isActive, so it can be shown while the seek
        // buttons are blank.
        state.hasPrevious() -> {
            FloatingActionButton(
                onClick = { player.playPreviousOrRestart() },
                backgroundColor = Color.Transparent,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                ),
            ) {
                // Unlike the seek icons, this icon has no size modifier and uses the Icon default
                // size.
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = stringResource(R.string.accessibility_back_button),
                    tint = Color.White,
                )
            }
        }
        else -> {
            FloatingActionButton(
                onClick = {},
                backgroundColor = Color.Transparent,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                ),
            ) {
            }
        }
    }
}

@Composable
fun PlayPauseButton(player: MediaPlayer) {
    // Player state is based on a flow and need to be collected as a state
    val playerState = player.playerState.collectAsState().value
    FloatingActionButton(
        onClick = { player.togglePlayback() },
        modifier = Modifier
            .size(72.dp),
        backgroundColor = Color.Transparent,
        elevation = FloatingActionButtonDefaults.elevation(
            defaultElevation = 0.dp,
        ),
    ) {
        when {
            // Loading takes priority over being active, so the animated slash is shown until
            // loading ends, even for an active player.
            playerState.isActive && !playerState.isLoading -> {
                // This calls the overload that takes a modifier, a colour and a state, not this
                // function; its 44dp icon sits inside the 72dp touch target.
                PlayPauseButton(
                    modifier = Modifier
                        .size(44.dp),
                    color = Color.White,
                    playerState = playerState,
                )
            }
            else -> {
                AnimatedVectorDrawable(
                    drawable = R.drawable.mobile_animated_slash,
                )
            }
        }
    }
}
