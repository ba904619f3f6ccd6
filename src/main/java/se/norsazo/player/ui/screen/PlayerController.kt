/*
 * Renders a Compose overlay for a MediaPlayer and shows or hides its top bar, centre transport
 * buttons and bottom progress and button row based on the player's state flows and the view
 * model's controller state. PlayerController provides the player and a BottomSheetController
 * through composition locals, hosts the modal bottom sheet and the accessibility and settings
 * dialogs, and passes picture-in-picture parameters and mode changes between the activity and the
 * view model. Taps on the video area toggle the controller through the view model. Scrubbing the
 * progress bar writes thumbnail visibility and scrub positions to the view model, and the metadata
 * views read them back from its state. Anything that reads LocalMediaPlayer or
 * LocalBottomSheetController must be composed inside PlayerController, because both locals throw
 * when no value is provided.
 */
@file:OptIn(ExperimentalMaterialApi::class)

package se.norsazo.player.ui.screen

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.graphics.res.animatedVectorResource
import androidx.compose.animation.graphics.res.rememberAnimatedVectorPainter
import androidx.compose.animation.graphics.vector.AnimatedImageVector
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.FloatingActionButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Thumbnail
import se.norsazo.player.ui.R
import se.norsazo.player.ui.listOfRemoteActions
import se.norsazo.player.ui.utils.conditional
import se.norsazo.player.ui.utils.timeString
import se.norsazo.player.ui.viewmodel.VideoControllerState
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel
import se.norsazo.player.ui.widgets.AccessibilityDialog
import se.norsazo.player.ui.widgets.LiveIndicator
import se.norsazo.player.ui.widgets.ProgressBar
import se.norsazo.player.ui.widgets.SettingsDialog
import se.norsazo.player.ui.widgets.ThumbnailView
import se.norsazo.player.ui.widgets.TimeBarProgress
import se.norsazo.player.ui.widgets.TimeBarScrubber
import unnamed.findActivity

// Composition locals provided to everything rendered inside the player controller
val LocalMediaPlayer: ProvidableCompositionLocal<MediaPlayer> =
    staticCompositionLocalOf { noLocalProvidedFor("LocalMediaPlayer") }
/**
 * ButtonRow reads this local to open the bottom sheet, so it must be composed inside
 * PlayerController's CompositionLocalProvider. Reading it outside that provider runs the default
 * factory, which throws.
 */
val LocalBottomSheetController: ProvidableCompositionLocal<BottomSheetController> =
    staticCompositionLocalOf { noLocalProvidedFor("LocalBottomSheetController") }

/**
 * Returning Nothing lets this serve as the default factory for a composition local of any type.
 * error() throws an IllegalStateException whose message names the missing local.
 */
fun noLocalProvidedFor(name: String): Nothing {
    error("CompositionLocal $name not present")
}

/**
 * Composable function that renders a player controller, which wraps the video area and the controller views.
 *
 * @param [player] : The [MediaPlayer] to control
 *
 * @param [onBackButtonClick] : Assumed to be a function that takes us back from this activity.
 *
 * @param [model] : ViewModel for this player controller
 *
 * @param [configuration] : Configuration of the controller.
 *
 * @param [topBar] : View or controls to display at the top of the controller overlay. Defaults to a [TopBar].
 *
 * @param [controllerView] : View or controls that are rendered in the controller overlay.
 * Defaults to a [ControllerContent].
 *
 * @param [progressView] : View or controls to display at the bottom of the controller overlay.
 * Defaults to a [ProgressIndicators].
 */
@Composable
fun PlayerController(
    player: MediaPlayer,
    configuration: ControllerConfiguration = ControllerConfiguration(),
    model: VideoControllerViewModel = viewModel(),
    onBackButtonClick: () -> Unit,
    topBar: @Composable () -> Unit = {
        val state = model.state.collectAsState()

        TopBar(
            player,
            state.value.controllerVisibility,
            { BackButton { onBackButtonClick() } },
        )
    },
    controllerView: @Composable () -> Unit = {
        val state = model.state.collectAsState()
        val playerState = player.playerState.collectAsState()

        if (playerState.value.hasStarted() && !playerState.value.hasError && !state.value.isInPictureInPictureMode) {
            // The centre buttons appear only after playback has started, while there is no error
            // and outside picture-in-picture. The lambda is passed through as the buttons' tap
            // handler, so touching the buttons calls model.showController.
            ControllerContent(
                player,
                state.value,
                { model.showController() }
            )
        }
    },
    progressView: @Composable BoxScope.() -> Unit =  {
        val playerState = player.playerState.collectAsState()

        if (playerState.value.hasStarted() && !playerState.value.hasError) {
            // progressView is a BoxScope extension, so align() is available and pins this column
            // to the bottom of the Box that PlayerControllerContent creates.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Time, live indicator and thumbnail views come first, then the bar, and the
                // buttons go below them inside the same column.
                ProgressIndicators(player, model)
                // The showPlaybackSpeed flag from the configuration is the only setting this
                // default passes down to the button row.
                ButtonRow(player, configuration.showPlaybackSpeed, model)
            }
        }
    },
) {
    // Reading the state here recomposes PlayerController on every player state change. That
    // re-runs the keepControllersVisible call and the picture-in-picture effects below.
    val playerState = player.playerState.collectAsState()

    // This runs during composition rather than in an effect, so the value is sent again on each
    // recomposition. It is true while casting, loading, inactive or in error. For example, a
    // loading state that is otherwise active passes true.
    model.keepControllersVisible(playerState.value.isCasting || playerState.value.isLoading || !playerState.value.isActive || playerState.value.hasError)

    val deviceConfiguration = LocalConfiguration.current
    // The key is the Configuration object, so the effect restarts when the device configuration
    // changes, such as on rotation. It forwards the orientation constant to the view model.
    LaunchedEffect(deviceConfiguration) {
        model.setOrientation(deviceConfiguration.orientation)
    }

    // The picture-in-picture window takes the aspect ratio of the video.
    val videoDimension = playerState.value.videoDimension
    // The effect restarts whenever videoDimension differs from the previous key. It forwards width
    // and height so the view model can update the aspect ratio used for picture-in-picture.
    LaunchedEffect(videoDimension) {
        model.updateAspectRatio(videoDimension.width, videoDimension.height)
    }

    /**
     * Render information for PIP mode
     */
    PIPInformation(configuration.pipModeEnabled, player, model)

    /**
     * Listen to the system for when we enter PIP mode
     */
    PipListener(configuration.pipModeEnabled, model::setPictureInPictureMode)

    /// Bottom sheet
    val sheetState = rememberModalBottomSheetState(
        ModalBottomSheetValue.Hidden,
        confirmValueChange = { true },
        skipHalfExpanded = true
    )
    // remember has no keys, so one BottomSheetController wraps the sheet state for the whole time
    // PlayerController stays in composition.
    val bottomSheetController = remember { BottomSheetController(sheetState) }

    // Both locals wrap the whole ModalBottomSheetLayout, so the sheet content and the player
    // content (including ButtonRow) can read them. The dialogs further down sit outside this
    // provider and receive the player as an argument.
    CompositionLocalProvider(
        LocalMediaPlayer provides player,
        LocalBottomSheetController provides bottomSheetController
    ) {
        // Both the sheet body and the sheet state come from bottomSheetController, so showing or
        // hiding the sheet goes through that controller.
        ModalBottomSheetLayout(
            sheetContent = { bottomSheetController.SheetLayout() },
            sheetState = bottomSheetController.state,
            sheetShape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
            scrimColor = Color.Black.copy(alpha = 0.5f),
            content = {
                PlayerControllerContent(player, model, controllerView = controllerView, progressView = progressView, topBar = topBar)
            }
        )
    }

    // The by delegate reads the flow's current value at each recomposition. Each dialog stays
    // composed while its flag is true and is removed when its onClose sets the flag back to false.
    val dialogVisibility by model.dialogVisibilityState.collectAsState()

    if (dialogVisibility.isAccessibilityDialogVisible) {
        // Track choices go straight to the player as method references. Closing only tells the
        // view model to clear the accessibility flag.
        AccessibilityDialog(
            player = player,
            onClose = { model.showAccessibilityDialog(false) },
            onSubtitleSelect = player::preferredTextLanguage,
            onAudioSelect = player::preferredAudioLanguage,
            onVideoSelect = player::preferredVideoTrack
        )
    }

    if (dialogVisibility.isSettingsDialogVisible) {
        // The autoplay and bitrate callbacks reuse setPlayerSettings, with the bitrate passed as
        // the third argument after two nulls.
        SettingsDialog(
            player = player,
            onClose = { model.showSettingsDialog(false) },
            onAutoPlayChanged = { player.setPlayerSettings(it) },
            onLimitBitrate = { player.setPlayerSettings(null, null, it) },
            controllerConfiguration = configuration
        )
    }
}

/**
 * PIPInformation collects both state flows, so it recomposes and rebuilds the picture-in-picture
 * parameters on any change. Examples are play and pause, which change the actions and the
 * auto-enter flag, and an aspect ratio update. Below Android 8.0 it does nothing.
 */
@Composable
fun PIPInformation(
  shouldEnterPipMode: Boolean,
  player: MediaPlayer,
  videoControllerViewModel: VideoControllerViewModel
) {
  val playerState = player.playerState.collectAsState().value
  val controllerState = videoControllerViewModel.state.collectAsState().value
  val context = LocalContext.current
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    // createPipParams returns null only below Android 8.0, so within this branch the null check
    // below never fails.
    val parameters = createPipParams(playerState, context, shouldEnterPipMode, controllerState)
    if ((shouldEnterPipMode || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && parameters != null) {
      // Parameters reach the activity while entry is wanted, and from Android 12 also when it
      // is not, so that auto-enter is switched off again; otherwise they are built and dropped.
      parameters.build()?.let { context.findActivity().setPictureInPictureParams(it) }
    }
  }
}

/**
 * createPipParams returns an unbuilt builder so the caller decides whether to apply it. It returns
 * null below Android 8.0. On Android 12 or later with shouldEnterPipMode true, a playing video
 * gets auto-enter enabled and a paused one gets it disabled.
 */
fun createPipParams(
  playerState: PlayerState,
  context: Context,
  shouldEnterPipMode: Boolean,
  controllerState: VideoControllerState
): PictureInPictureParams.Builder? {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    return PictureInPictureParams.Builder().apply {
      // The actions are chosen from isPlaying, so the parameters change each time playback is
      // toggled.
      setActions(listOfRemoteActions(playerState.isPlaying, context))
      // Auto-enter exists only from Android 12 and is enabled only while entry is wanted and
      // the video plays, so a paused video does not enter picture-in-picture on leaving.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setAutoEnterEnabled(shouldEnterPipMode && playerState.isPlaying)
      }
      // The aspect ratio and the source rectangle both come from the view model's controller
      // state, not directly from the player state.
      setAspectRatio(controllerState.pipParameters.aspectRatio)
      setSourceRectHint(controllerState.pipParameters.sourceRect)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Seamless resizing is requested on every build from Android 12 onward, whatever the other
        // settings are.
        setSeamlessResizeEnabled(true)
      }
    }
  } else {
    // On versions without PictureInPictureParams there is nothing to build, and PIPInformation
    // never reaches this branch.
    return null
  }
}

/**
 * PipListener forwards every picture-in-picture mode change of the activity to
 * setPictureInPictureMode from Android 8.0 onward. On Android 8.0 to 11 it also enters
 * picture-in-picture when the user leaves the app. Each listener is removed when the composable
 * leaves composition or the context changes.
 */
@Composable
fun PipListener(
  shouldEnterPipMode: Boolean,
  setPictureInPictureMode: (pip: Boolean) -> Unit
) {
  // rememberUpdatedState lets the user-leave listener read the latest shouldEnterPipMode without
  // re-registering, because its effect is keyed only on the context.
  val updatedShouldEnterPipMode = rememberUpdatedState(shouldEnterPipMode)
  val context = LocalContext.current
  val activity = context.findActivity()
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    // The Consumer captures the setPictureInPictureMode passed when the effect started. A
    // different callback takes effect only after the context key changes and the effect restarts.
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
          // Entry uses an empty builder, so none of the actions, aspect ratio or source rectangle
          // from createPipParams are passed in this call.
          activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
      }
      // The same lambda instance is added here and removed in onDispose, which is what lets the
      // removal find it.
      activity.addOnUserLeaveHintListener(onUserLeaveBehavior)
      onDispose {
        activity.removeOnUserLeaveHintListener(onUserLeaveBehavior)
      }
    }
  }
}

/**
 * PlayerControllerContent fills the available space with a tappable Box that toggles the
 * controller. It layers the centre controls, then the bottom progress area, then the top bar.
 * Being composed last, the top bar draws above the other two.
 */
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
    // The explicit interaction source with indication set to null makes the tap toggle the
    // controller without showing a ripple over the video.
    val clickableModifier = Modifier
        .fillMaxSize()
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = { videoControllerViewModel.toggleController() },
        )
        // Pointer handling is only installed while the player has no error
        .conditional(!playerState.hasError) {
            // The Unit key keeps the tap detector running across recompositions instead of
            // restarting it. Both this detector and the clickable above call toggleController.
            pointerInput(Unit) {
                detectTapGestures { videoControllerViewModel.toggleController() }
            }
        }
    Box(
        modifier = clickableModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The centre controls fade in and out with controllerVisibility. ControllerContent decides
        // on its own whether it renders anything.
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
        // slideInVertically { 0 } starts at offset 0, so entering is only a fade.
        // slideOutVertically { it } moves the area down by its full height, so a 120 px tall bar
        // slides 120 px down while fading.
        AnimatedVisibility(
            visible = videoControllerState.controllerVisibility,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { 0 },
            exit = fadeOut() + slideOutVertically { it },
            content = { progressView() }
        )
        // The top bar is not wrapped here. The default TopBar animates itself from the
        // controllerVisibility that the default topBar lambda passes in.
        topBar()
    }
}

/**
 * ControllerContent renders nothing while the scrub thumbnail is visible, for simulcast media or
 * on error. As a result, the centre buttons disappear during scrubbing.
 */
@Composable
fun ControllerContent(player: MediaPlayer, controllerState: VideoControllerState, showController: () -> Unit) {
    val playerState = player.playerState.collectAsState().value
    if (controllerState.thumbnailVisibility || playerState.currentMediaItem().isSimulcast() || playerState.hasError) {
        return
    }
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The full-size spacer dims the video with 50 percent black behind the buttons.
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
        )
        // showController becomes the row's onTap, so any touch inside the button row reports to
        // the view model.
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

/**
 * BackButton is an icon-only button that forwards its click unchanged.
 */
@Composable
fun BackButton(onBackButtonClick: () -> Unit) {
    IconButton(onClick = onBackButtonClick) {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = ""
        )
    }
}

/**
 * ProgressIndicators accepts two slots, each defaulting to a view that uses the view model. The
 * default metadata view collects the controller state itself.
 */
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
    // The metadata views come before the progress bar, so within the parent column they sit above
    // it.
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
                // This local playedColor shadows the parameter. Live media uses the red colours
                // and everything else falls back to the parameter and grey.
                colorResource(R.color.red_2)
            } else {
                playedColor
            }
        val unplayedColor =
            if (currentPlayerState.currentMediaItem().isMediaLive()) {
                colorResource(R.color.red_1_50_alpha)
            } else {
                colorResource(R.color.grey_1)
            }
        TimeBarProgress(
            progress,
            buffered,
            playedColor = playedColor,
            unPlayedColor = unplayedColor
        )
    },
    scrubber: @Composable (enabled: Boolean, scrubbing: Boolean) -> Unit = { enabled, scrubbing ->
        TimeBarScrubber(enabled, scrubbing)
    },
    videoControllerViewModel: VideoControllerViewModel
) {
    // Simulcast media returns before ProgressBar is created, so no bar is drawn and no scrub
    // callbacks reach the view model.
    if (player.playerState.collectAsState()
            .value
            .currentMediaItem()
            .isSimulcast()
    ) return

    // onScrubStop undoes both flags that onScrubStart sets, after the seek is issued.
    ProgressBar(
        player = player,
        modifier = modifier,
        playedColor = playedColor,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        onScrubStart = {
            // Display the thumbnail view once dragging starts
            videoControllerViewModel.setThumbnailVisibility(true)
            // Keep the controllers visible while dragging
            videoControllerViewModel.keepControllersVisible(true)
        },
        onScrubMove = {
            videoControllerViewModel.setScrubPositionMillis(it)
        },
        onScrubStop = {
            player.seekTo(it)
            videoControllerViewModel.keepControllersVisible(false)
            videoControllerViewModel.setThumbnailVisibility(false)
        },
        onScrubberPosition = {
            videoControllerViewModel.setScrubPositionPx(it)
        },
        liveIndicatorPosition = {
            videoControllerViewModel.setLiveEdgePositionPx(it)
        },
        progress = timeBarProgressView,
        scrubber = scrubber
    )
}

/**
 * The default thumbnail shows the sprite cell of the scrubbed time; a null thumbnail is passed
 * unchanged to ThumbnailView.
 */
@Composable
fun MetaDataViews(
    player: MediaPlayer,
    controllerState: VideoControllerState,
    thumbnailView: @Composable (Long, Float, Thumbnail?) -> Unit = { frame, width, thumbnail ->
        ThumbnailView(frame, width, thumbnail)
    },
    timeDetail: @Composable (Boolean, PlayerState, ProgressState) -> Unit = { isGoingLive, playerState, progressState ->
        // Time details are not shown for simulcasts or while going live
        if (!playerState.currentMediaItem().isSimulcast() && !isGoingLive) {
            TimeDetail(progressState)
        }
    },
    liveIndicator: @Composable (Float, PlayerState, ProgressState) -> Unit = { position, playerState, progressState ->
        if (!playerState.currentMediaItem().isSimulcast() &&
            playerState.currentMediaItem().isMediaLive()
        ) {
            LiveIndicator(
                position,
                stringResource(R.string.live).uppercase(Locale.ROOT),
            ) {
                // Tapping the indicator seeks to progressState.durationMillis(), the end of the
                // available range, using the state from the latest recomposition.
                player.seekTo(progressState.durationMillis())
            }
        }
    },
) {
    // Both flows are read through delegates, so the Box recomposes when either the player state or
    // the progress state changes.
    val playerState by player.playerState.collectAsState()
    val progressState by player.progressState.collectAsState()
    Box(
        Modifier,
        contentAlignment = Alignment.BottomStart,
    ) {
        // The isGoingLive argument receives thumbnailVisibility, so the default timeDetail hides
        // the times while a scrub thumbnail is shown.
        timeDetail(controllerState.thumbnailVisibility, playerState, progressState)
        // ProgressView reports the live edge position to the view model through
        // setLiveEdgePositionPx, and liveEdgePositionPx is read back here to place the indicator.
        liveIndicator(
            controllerState.liveEdgePositionPx,
            playerState,
            progressState,
        )
        // The cast below relies on isOnDemand() being true only when currentMedia is a
        // MediaTrack.OnDemand. If it is not, the cast throws ClassCastException.
        if (playerState.currentMediaItem().isOnDemand() &&
            controllerState.thumbnailVisibility
        ) {
            // The millisecond and pixel positions are the ones ProgressView passes through
            // setScrubPositionMillis and setScrubPositionPx while dragging.
            thumbnailView(
                controllerState.scrubPositionMillis,
                controllerState.scrubPositionPx,
                (playerState.currentMedia as MediaTrack.OnDemand).thumbnail,
            )
        }
    }
}

/**
 * TopBar accepts a nullable navigation icon, and PlayerController's default passes a BackButton.
 * The default title shows the media title and, only when the subtitle is non-null, a grey subtitle
 * line. Both are cut to one line with an ellipsis.
 */
@Composable
fun TopBar(
    player: MediaPlayer,
    isVisible: Boolean,
    navigationIcon: (@Composable () -> Unit)? = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.go_back),
            tint = MaterialTheme.colors.onBackground
        )
    },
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
    // With default offsets, slideInVertically and slideOutVertically move the bar by minus half
    // its height. A 56 dp bar therefore slides 28 dp from above as it appears and disappears.
    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn() + slideInVertically(),
        exit = fadeOut() + slideOutVertically(),
    ) {
        // The transparent background lets the video show through behind the title and icons.
        TopAppBar(
            title = title,
            navigationIcon = navigationIcon,
            actions = actions,
            backgroundColor = Color.Transparent,
        )
    }
}

/**
 * Reads LocalBottomSheetController, which PlayerController provides around its content.
 */
@Composable
fun ButtonRow(
    player: MediaPlayer,
    showPlaybackSpeed: Boolean = true,
    videoControllerViewModel: VideoControllerViewModel,
    speedIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_speed),
            contentDescription = stringResource(R.string.playback_speed),
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    },
    tracksIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_video_versions),
            contentDescription = stringResource(R.string.sound_and_subtitles),
            modifier = Modifier.size(44.dp),
            tint = Color.White
        )
    },
    settingsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_settings),
            contentDescription = stringResource(R.string.settings_label),
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    },
) {
    // The sheet is opened inside a coroutine from this scope. Because of the safe call, nothing
    // happens when showBottomSheet is null.
    val coroutineScope = rememberCoroutineScope()
    val bottomSheetController = LocalBottomSheetController.current
    val playerState by player.playerState.collectAsState()
    val settingsState by player.settingsState.collectAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The speed button is hidden when disabled in the configuration, for channel media, and
        // while casting.
        if (showPlaybackSpeed && !playerState.currentMediaItem().isChannel() && !playerState.isCasting) {
            IconButton(onClick = {
                coroutineScope.launch {
                    bottomSheetController.showBottomSheet?.invoke()
                }
            }) {
                speedIcon()
            }
        }
        // The tracks button opens the accessibility dialog through the view model rather than
        // through the bottom sheet.
        if (playerState.hasTracks()) {
            IconButton(onClick = { videoControllerViewModel.showAccessibilityDialog(true) }) {
                tracksIcon()
            }
        }
        // While casting, the settings and orientation buttons are replaced by a mute toggle. The
        // delegated settingsState is read at click time, so the mute value sent is the negation of
        // the current muted flag.
        if (playerState.isCasting) {
            IconButton(
                onClick = {
                    player.setPlayerSettings(mute = !settingsState.isMuted())
                },
            ) {
                val muteDesc = if (settingsState.isMuted()) {
                    stringResource(id = R.string.unmute)
                } else {
                    stringResource(id = R.string.mute)
                }
                Icon(
                    painterResource(
                        id = if (settingsState.isMuted()) {
                            R.drawable.ic_volume_off
                        } else {
                            R.drawable.ic_volume_on
                        },
                    ),
                    contentDescription = muteDesc,
                    modifier = Modifier.size(44.dp),
                    tint = Color.White,
                )
            }
        } else {
            IconButton(onClick = { videoControllerViewModel.showSettingsDialog(true) }) {
                settingsIcon()
            }
            LandscapePortraitToggleButton()
        }
    }
}

/**
 * LandscapePortraitToggleButton casts LocalContext directly to Activity, so it requires the
 * context to be the activity itself. It toggles the requested orientation between exactly portrait
 * and landscape.
 */
@Composable
fun LandscapePortraitToggleButton() {
    val context = LocalContext.current
    val activity = context as Activity
    // The remembered state resets whenever the landscape test changes between recompositions. Only
    // SCREEN_ORIENTATION_LANDSCAPE counts as landscape. For example, with
    // SCREEN_ORIENTATION_UNSPECIFIED the button shows go to landscape, and the first tap requests
    // landscape.
    val isLandscape =
        remember(activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mutableStateOf(activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }

    // The click sets the orientation and flips the local flag, so the icon and description update
    // even before any recomposition with the new orientation.
    IconButton(onClick = {
        if (isLandscape.value) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        isLandscape.value = !isLandscape.value
    }) {
        val goToDesc = if (isLandscape.value) {
            stringResource(id = R.string.go_to_portrait)
        } else {
            stringResource(id = R.string.go_to_landscape)
        }
        Icon(
            painterResource(
                id = if (isLandscape.value) R.drawable.go_to_portrait else R.drawable.go_to_landscape,
            ),
            contentDescription = goToDesc,
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}

/**
 * TimeDetail renders only for ProgressState.WithMedia; any other progress state produces nothing.
 * The elapsed time appears on the left and the duration on the right, both formatted by
 * timeString.
 */
@Composable
internal fun TimeDetail(progressState: ProgressState) {
    if (progressState is ProgressState.WithMedia) {
        val length = progressState.durationMillis
        val progress = progressState.progressMillis

        val time = timeString(length)
        val progressTime = timeString(progress)
        // The elapsed-time Text gets a content description that combines progress and total, so a
        // screen reader announces both from one element.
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
            Text(text = time, modifier = Modifier.padding(end = 16.dp), color = Color.White)
        }
    }
}

/**
 * Controllers lays out five buttons: skip back, seek back, play/pause, seek forward and skip
 * forward. Four spacers of weight 1 split the remaining width equally between them.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun Controllers(
    player: MediaPlayer,
    modifier: Modifier = Modifier,
    onTap: () -> Unit
) {
    val playerState = player.playerState.collectAsState().value
    Row(
        // Every touch counts as a tap but is not consumed, so the buttons still receive it.
        modifier = modifier.pointerInteropFilter {
            onTap()
            false
        },
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SkipBackButton(state = playerState, player = player)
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

/**
 * Without a next item, the button is drawn with a transparent icon and a no-op click, so the row
 * keeps its spacing. That hidden variant always uses ic_play_next, not the drawable parameter.
 */
@Composable
private fun SkipForwardButton(
    state: PlayerState,
    player: MediaPlayer,
    drawable: Int = R.drawable.ic_play_next
) {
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
    @DrawableRes drawable: Int = R.drawable.ic_forward_15
) {
    // An inactive player gets an empty, click-free button of default size in this slot, keeping
    // the layout stable.
    when {
        state.isActive -> {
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
    // With a previous item, the click calls playPreviousOrRestart. Otherwise an empty, click-free
    // button holds the slot.
    when {
        state.hasPrevious() -> {
            FloatingActionButton(
                onClick = { player.playPreviousOrRestart() },
                backgroundColor = Color.Transparent,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                ),
            ) {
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

/**
 * The 72 dp button toggles playback whatever it shows, including while the loading animation is
 * displayed.
 */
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
            // The play/pause icon appears only when the player is active and not loading. Every
            // other combination shows the animated drawable.
            playerState.isActive && !playerState.isLoading -> {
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

/**
 * This overload shows the action a tap would perform: pause while playing and play otherwise, each
 * with a matching accessibility description.
 */
@Composable
fun PlayPauseButton(
    modifier: Modifier,
    color: Color,
    playerState: PlayerState
) {
    if (playerState.isPlaying) {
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
    // The animated vector is loaded once per drawable resource and is the key for the loop effect
    // below.
    val vector = AnimatedImageVector.animatedVectorResource(drawable)
    val atEnd = remember { mutableStateOf(false) }
    val isRunning = remember { mutableStateOf(true) }

    // Flips between start and end once per full animation duration while running.
    LaunchedEffect(vector) {
        // isRunning is never set to false here, so the loop ends only when the effect is
        // cancelled. The first flip happens at once. With a totalDuration of 1000 ms, atEnd then
        // flips every 1000 ms, so the painter plays forward and then backward.
        while (isRunning.value) {
            atEnd.value = !atEnd.value
            delay(vector.totalDuration.toLong())
        }
    }
    val painter = rememberAnimatedVectorPainter(
        animatedImageVector = vector,
        atEnd = atEnd.value
    )

    // size(72.dp) comes after the caller's modifier in the chain, which makes the drawable 72 dp
    // unless an earlier modifier constrains it.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.size(72.dp),
        contentScale = ContentScale.Fit
    )
}
