package se.norsazo.player.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.ui.utils.conditional
import se.norsazo.player.ui.viewmodel.VideoControllerState
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel

@Composable
fun PlayerControllerContent(
    player: MediaPlayer,
    videoControllerViewModel: VideoControllerViewModel,
    controllerView: @Composable () -> Unit,
    progressView: @Composable BoxScope.() -> Unit,
    topBar: @Composable () -> Unit,
) {
    val playerState = player.playerState.collectAsState().value
    val videoControllerState = videoControllerViewModel.state.collectAsState().value
    val interactionSource = remember { MutableInteractionSource() }
    // Taps with no ripple, because the indication is null, toggle the controller.
    val clickableModifier = Modifier
        .fillMaxSize()
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = { videoControllerViewModel.toggleController() },
        )
        // Pointer handling is only installed while the player has no error
        .conditional(!playerState.hasError) {
            // Key Unit keeps the gesture block from restarting on recomposition, so it keeps using
            // the view model captured when it was first installed.
            pointerInput(Unit) {
                detectTapGestures { videoControllerViewModel.toggleController() }
            }
        }
    Box(
        modifier = clickableModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Both overlays read the same visibility flag, so they show and hide together.
        AnimatedVisibility(
            visible = videoControllerState.controllerVisibility,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            controllerView()
        }
        AnimatedVisibility(
            visible = videoControllerState.controllerVisibility,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { 0 },
            exit = fadeOut() + slideOutVertically { it },
            content = { progressView() }
        )
        // Composed last, so the top bar is drawn above both animated overlays.
        topBar()
    }
}

@Composable
fun ControllerContent(player: MediaPlayer, controllerState: VideoControllerState, showController: () -> Unit) {
    val playerState = player.playerState.collectAsState().value
    // Nothing is drawn while the thumbnail shows, for a simulcast item, or after a player error.
    if (controllerState.thumbnailVisibility || playerState.currentMediaItem().isSimulcast() || playerState.hasError) {
        return
    }
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Declared before the controls, so this half-transparent black scrim fills the box behind
        // them.
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
        )
        Controllers(
            player,
            Modifier
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .fillMaxWidth()
                .align(Alignment.Center),
            showController
        )
    }
}

@Composable
fun BackButton(onBackButtonClick: () -> Unit) {
    IconButton(onClick = onBackButtonClick) {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = ""
        )
    }
}
