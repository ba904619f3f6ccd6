package se.norsazo.player.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel
import se.norsazo.player.ui.widgets.AccessibilityDialog
import se.norsazo.player.ui.widgets.SettingsDialog

object PlayerControllerKt{

    // Composition locals provided to everything rendered inside the player controller
    private val LocalMediaPlayer: ProvidableCompositionLocal<MediaPlayer> =
        staticCompositionLocalOf { noLocalProvidedFor("LocalMediaPlayer") }
    private val LocalBottomSheetController: ProvidableCompositionLocal<BottomSheetController> =
        staticCompositionLocalOf { noLocalProvidedFor("LocalBottomSheetController") }

    /**
     * Returns Nothing, so it can serve as the default factory of a composition local of any type.
     * Reading a local that was never provided throws an IllegalStateException naming it.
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
            val playerState = player.playerState.collectAsState()
            val context = LocalContext.current

            TopBar(
                player,
                state.value.controllerVisibility,
                { playerControllerBackButton { onBackButtonClick() } },
                topBarContent = { playerControllerTopBarContent(configuration, playerState.value, context, state.value) }
            )
        },
        controllerView: @Composable () -> Unit = {
            val state = model.state.collectAsState()
            val playerState = player.playerState.collectAsState()

            if (playerState.value.hasStarted() && !playerState.value.hasError && !state.value.isInPictureInPictureMode()) {
                // Controls are shown only after playback has started, with no error, and outside
                // picture-in-picture mode.
                ControllerContent(
                    player,
                    state.value,
                    playerControllerShowAction(model)
                )
            }
        },
        progressView: @Composable BoxScope.() -> Unit =  {
            val playerState = player.playerState.collectAsState()

            if (playerState.value.hasStarted() && !playerState.value.hasError) {
                // Anchored to the bottom of the overlay box. The progress indicators sit above the
                // button row.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ProgressIndicators(player, model)
                    ButtonRow(player, configuration.showPlaybackSpeed, model)
                }
            }
        },
    ) {
        val playerState = player.playerState.collectAsState()

        // Runs on every recomposition caused by a player state change, so the controllers are
        // pinned visible while casting, loading, inactive or in error, and released once none of
        // these holds.
        model.keepControllersVisible(playerState.value.isCasting() || playerState.value.isLoading() || !playerState.value.isActive() || playerState.value.hasError)

        val deviceConfiguration = LocalConfiguration.current
        // Keyed on the configuration object, so the orientation is pushed to the model on first
        // composition and again after every configuration change, such as a rotation.
        LaunchedEffect(deviceConfiguration) {
            model.setOrientation(deviceConfiguration.orientation)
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
            confirmStateChange = {
                playerControllerModalSheetConfirm(it)
            },
            skipHalfExpanded = true
        )
        // Remembered without a key, so one controller wraps the sheet state for the lifetime of
        // this composition. This relies on rememberModalBottomSheetState returning the same
        // remembered state across recompositions.
        val bottomSheetController = remember { BottomSheetController(sheetState) }

        // Both locals are static, so providing a different player or controller recomposes the
        // whole sheet subtree. Any reader outside this block hits noLocalProvidedFor and throws.
        CompositionLocalProvider(
            LocalMediaPlayer provides player,
            LocalBottomSheetController provides bottomSheetController
        ) {
            ModalBottomSheetLayout(
                sheetContent = { bottomSheetContentOf(bottomSheetController) },
                sheetState = bottomSheetController.state,
                sheetShape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
                scrimColor = Color.Black.copy(alpha = 0.5f),
                content = {
                    playerControllerSheetBody(player, model, controllerView = controllerView, progressView = progressView, topBar = topBar)
                }
            )
        }

        // The dialogs are composed outside the CompositionLocalProvider above. The player is
        // passed to them explicitly because reading LocalMediaPlayer here would throw.
        val dialogVisibility by model.dialogVisibilityState.collectAsState()

        if (dialogVisibility.isAccessibilityDialogVisible()) {
            AccessibilityDialog(
                player = player,
                onDismiss = { model.showAccessibilityDialog(false) },
                onTextLanguageChange = player::preferredTextLanguage,
                onAudioChange = player::preferredAudioLanguage,
                onVideoChange = player::preferredVideoTrack
            )
        }

        if (dialogVisibility.isSettingsDialogVisible()) {
            // The speed and bitrate callbacks reuse setPlayerSettings, with the bitrate passed as
            // the third argument after two nulls.
            SettingsDialog(
                player = player,
                onDismiss = { model.showSettingsDialog(false) },
                onSpeedChange = { player.setPlayerSettings(it) },
                onBitrateChange = { player.setPlayerSettings(null, null, it) },
                playerConfiguration = configuration
            )
        }
    }

}
