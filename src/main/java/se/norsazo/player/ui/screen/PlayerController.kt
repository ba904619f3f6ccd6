package se.norsazo.player.ui.screen

import android.app.PictureInPictureParams
import android.content.Context
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.ui.listOfRemoteActions
import se.norsazo.player.ui.viewmodel.VideoControllerState
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel
import unnamed.findActivity

@Composable
fun PIPInformation(
  shouldEnterPipMode: Boolean,
  player: MediaPlayer,
  videoControllerViewModel: VideoControllerViewModel
) {
  // Collected as state so a play/pause change recomposes and rebuilds the remote actions.
  val playerState = player.playerState.collectAsState().value
  val controllerState = videoControllerViewModel.state.collectAsState().value
  val context = LocalContext.current
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    val parameters = createPipParams(playerState, context, shouldEnterPipMode, controllerState)
    if (shouldEnterPipMode && parameters != null) {
      // Parameters reach the activity only while entry is wanted; otherwise they are built and
      // dropped.
      parameters.build()?.let { context.findActivity().setPictureInPictureParams(it) }
    }
  }
}

fun createPipParams(
  playerState: PlayerState,
  context: Context,
  shouldEnterPipMode: Boolean,
  controllerState: VideoControllerState
): PictureInPictureParams.Builder? {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    return PictureInPictureParams.Builder().apply {
      setActions(listOfRemoteActions(playerState.isPlaying, context))
      // Auto-enter exists only from Android 12 and is enabled only while playing, so a paused
      // video does not enter picture-in-picture on leaving.
      if (shouldEnterPipMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setAutoEnterEnabled(playerState.isPlaying)
      }
      setAspectRatio(controllerState.pipParameters.aspectRatio)
      setSourceRectHint(controllerState.pipParameters.sourceRect)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setSeamlessResizeEnabled(true)
      }
    }
  } else {
    // Below Android 8 picture-in-picture is unavailable.
    return null
  }
}

@Composable
fun PipListener(
  shouldEnterPipMode: Boolean,
  setPictureInPictureMode: (pip: Boolean) -> Unit
) {
  // Holds the latest value so the leave-hint listener, registered once per context, reads the
  // current flag instead of the one captured at registration.
  val updatedShouldEnterPipMode = rememberUpdatedState(shouldEnterPipMode)
  val context = LocalContext.current
  val activity = context.findActivity()
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    // Keyed on context, so a new context re-registers and the old listener is removed on dispose.
    DisposableEffect(context) {
      val pipListener = Consumer<PictureInPictureModeChangedInfo> {
        setPictureInPictureMode(it.isInPictureInPictureMode)
      }
      activity.addOnPictureInPictureModeChangedListener(pipListener)
      onDispose {
        activity.removeOnPictureInPictureModeChangedListener(pipListener)
      }
    }
  }

  // Without auto-enter support, picture-in-picture is entered when the user leaves the app.
  if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.R) {
    DisposableEffect(context) {
      val onUserLeaveBehavior: () -> Unit = {
        if (updatedShouldEnterPipMode.value) {
          activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
      }
      activity.addOnUserLeaveHintListener(onUserLeaveBehavior)
      onDispose {
        activity.removeOnUserLeaveHintListener(onUserLeaveBehavior)
      }
    }
  }
}
