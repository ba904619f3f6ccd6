package se.norsazo.player.ui.screen

import androidx.compose.animation.graphics.res.animatedVectorResource
import androidx.compose.animation.graphics.res.rememberAnimatedVectorPainter
import androidx.compose.animation.graphics.vector.AnimatedImageVector
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.annotation.DrawableRes
import kotlinx.coroutines.delay
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.ui.R

/**
 * Reading this without a provider throws. Being static, a new provided value recomposes the whole
 * subtree rather than only readers.
 */
public val LocalMediaPlayer: ProvidableCompositionLocal<MediaPlayer> =
    staticCompositionLocalOf { error("No MediaPlayer provided") }

public val LocalBottomSheetController: ProvidableCompositionLocal<BottomSheetController> =
    staticCompositionLocalOf { error("No BottomSheetController provided") }

@Composable
fun PlayPauseButton(
    modifier: Modifier,
    color: Color,
    playerState: PlayerState
) {
    // Shows pause while playing, so the icon names the action a tap performs.
    if (playerState.isPlaying()) {
        Icon(
            painter = painterResource(id = R.drawable.ic_pause),
            contentDescription = stringResource(id = R.string.accessibility_player_txt_pause),
            modifier = modifier,
            tint = color
        )
    } else {
        Icon(
            painter = painterResource(id = R.drawable.ic_play),
            contentDescription = stringResource(id = R.string.accessibility_player_txt_play),
            modifier = modifier,
            tint = color
        )
    }
}

@Composable
fun AnimatedVectorDrawable(
    modifier: Modifier = Modifier,
    @DrawableRes drawable: Int
) {
    val vector = AnimatedImageVector.animatedVectorResource(drawable)
    val atEnd = remember { mutableStateOf(false) }
    val isRunning = remember { mutableStateOf(true) }

    // Flips between start and end once per full animation duration while running.
    LaunchedEffect(vector) {
        // The loop stops when the effect is cancelled: leaving composition or a new vector cancels
        // it at delay.
        while (isRunning.value) {
            // The first flip happens at once, so the drawable starts animating towards its end
            // state on first composition and then reverses each cycle.
            atEnd.value = !atEnd.value
            // totalDuration is in milliseconds; waiting a full run lets each direction finish
            // before reversing.
            delay(vector.totalDuration.toLong())
        }
    }
    val painter = rememberAnimatedVectorPainter(
        animatedImageVector = vector,
        atEnd = atEnd.value
    )

    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.size(72.dp),
        contentScale = ContentScale.Fit
    )
}
