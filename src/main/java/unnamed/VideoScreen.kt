/*
 * Renders a MediaPlayer's video in Compose and stacks the player's overlays above it: a shutter, a
 * pending-start view, an error view, a casting background, a buffering indicator, a controller and
 * subtitles. Each composable collects player.playerState and recomposes on every new state. The
 * video box is sized by the resize modifier from the video's aspect ratio. It is also scaled by
 * animated factors taken from the ResizeMode. Frames reach the screen in one of two ways: a media3
 * PlayerView hosted through AndroidView, or a raw Surface from AndroidExternalSurface handed to
 * player.setVideoView. Both paths call player.clearVideoView when the view or surface goes away.
 * Helpers nearby ask the display for a refresh rate that matches the content and report the view's
 * on-screen bounds as a picture-in-picture source hint.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.view.Surface
import android.view.SurfaceControl
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.AndroidEmbeddedExternalSurface
import androidx.compose.foundation.AndroidExternalSurface
import androidx.compose.foundation.AndroidExternalSurfaceScope
import androidx.compose.foundation.AndroidExternalSurfaceZOrder
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.isVisible
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerError
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.ui.PIPBroadcastReceiver
import se.norsazo.player.ui.screen.PlayerController
import se.norsazo.player.ui.utils.LocalSubtitleConfig
import se.norsazo.player.ui.utils.ResizeMode
import se.norsazo.player.ui.utils.SubtitleConfig
import se.norsazo.player.ui.utils.defaultCaptionStyle
import se.norsazo.player.ui.utils.resize
import se.norsazo.player.ui.utils.styleSubtitleView
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel
import se.norsazo.player.ui.widgets.CastBackground
import se.norsazo.player.ui.widgets.CountDownView
import se.norsazo.player.ui.widgets.ToComposable

/**
 * Test tags let UI tests find the video surface and the shutter in the semantics tree.
 */
internal const val TestTag_VideoSurface = "VideoSurface"
internal const val TestTag_Shutter = "Shutter"
/**
 * Only these two values are accepted by PlayerSurface; any other int makes it throw
 * IllegalArgumentException.
 */
const val SURFACE_TYPE_SURFACE_VIEW = 1
const val SURFACE_TYPE_TEXTURE_VIEW = 2

/**
 * Box children draw in order, so later ones sit on top: the video (with its shutter and pending
 * view), then error, casting background, buffering, controller and custom subtitles. The default
 * onSourceRectHintChanged calls viewModel() to fetch a VideoControllerViewModel, but only when the
 * caller passes no callback.
 */
@Composable
fun VideoScreen(
    modifier: Modifier = Modifier,
    player: MediaPlayer,
    mode: ResizeMode = ResizeMode.Fit,
    shutterColor: Color = Color.Black,
    showBuffering: ShowBuffering = ShowBuffering.Never,
    initialAspectRatio: Float = 16f / 9f,
    onSourceRectHintChanged: (rect: Rect) -> Unit = viewModel<VideoControllerViewModel>()::updateSourceRectHint,
    buffering: (@Composable () -> Unit)? = null,
    errorMessage: @Composable (PlayerError) -> Unit = { error ->
        ToComposable(error = error, retryAction = { player.retry() })
    },
    notStartedView: @Composable BoxScope.(startTime: Long?) -> Unit = { startTime ->
        CountDownView(player = player, startTime)
    },
    castingBackgroundView: @Composable () -> Unit = { CastBackground(player) },
    controller: @Composable () -> Unit = { PlayerController(player = player, onBackButtonClick = {}) },
    subtitleView: (@Composable BoxScope.() -> Unit)? = null,
) {
    val playerState: PlayerState = player.playerState.collectAsState().value

    // Both scale factors ease to the mode's targets over 700 ms, so a change of ResizeMode
    // animates instead of jumping. They are applied in graphicsLayer, which scales the drawing and
    // leaves layout alone.
    val sizeScaleY: Float by animateFloatAsState(
        targetValue = mode.scaleY,
        animationSpec = tween(700, easing = LinearOutSlowInEasing),
        label = "AnimationScale"
    )

    val sizeScaleX: Float by animateFloatAsState(
        targetValue = mode.scaleX,
        animationSpec = tween(700, easing = LinearOutSlowInEasing),
        label = "AnimationScale",
    )

    // Checked on every composition; showBuffering set to Always or WhenPlaying with a null
    // buffering slot throws IllegalArgumentException here.
    require(showBuffering == ShowBuffering.Never || buffering != null) {
        "buffering should not be null if showBuffering is 'ShowBuffering.${showBuffering}'"
    }

    // A reported ratio of 0 or below falls back to initialAspectRatio, so the box keeps a usable
    // shape; with the default that is 16/9, about 1.78.
    val aspectRatio = if (playerState.videoDimension.aspectRatio() <= 0.0f) {
        initialAspectRatio
    } else {
        playerState.videoDimension.aspectRatio()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .graphicsLayer {
                    scaleY = sizeScaleY
                    scaleX = sizeScaleX
                }
                .resize(videoAspectRatio = aspectRatio, resizeMode = mode),
            contentAlignment = Alignment.TopStart,
        ) {
            // The surface exists only while the state is Active; in any other state the box stays
            // empty and only the overlays below can draw.
            if (playerState is PlayerState.Active) {
                VideoSurface(
                    modifier = Modifier
                        .testTag(TestTag_VideoSurface)
                        .fillMaxSize(),
                    player = player,
                    onSourceRectHintChanged = onSourceRectHintChanged,
                    mode = mode,
                    customSubtitleView = subtitleView != null,
                )
                // The Spacer follows the surface in the same box, so it covers the video with
                // shutterColor while closeShutter is true.
                if (playerState.closeShutter) {
                    Spacer(
                        modifier = Modifier
                            .testTag(TestTag_Shutter)
                            .fillMaxSize()
                            .background(shutterColor),
                    )
                }

                // The cast assumes inPendingState means playback is Playback.Pending; if not, a
                // ClassCastException is thrown here.
                if (playerState.inPendingState) {
                    notStartedView((playerState.playback as Playback.Pending).startTime)
                }
            }
        }

        if (playerState.hasError) {
            // The !! relies on hasError being true only when error is non-null.
            errorMessage(playerState.error!!)
        }

        if (playerState.isCasting && playerState.hasStarted()) {
            castingBackgroundView()
        }

        // Keyed on both inputs, so the derived value is rebuilt when either changes. Always and
        // WhenPlaying are treated the same here. With isLoading true and Never the result is
        // false; with isLoading true and WhenPlaying it is true.
        val isBufferingShowing: Boolean by remember(showBuffering, playerState.isLoading) {
            derivedStateOf {
                playerState.isLoading && (showBuffering == ShowBuffering.Always ||
                    showBuffering == ShowBuffering.WhenPlaying)
            }
        }

        if (isBufferingShowing && buffering != null) {
            buffering()
        }
        controller()
        subtitleView?.invoke(this)
    }
    // Composed outside the Box and with no state check, so the receiver is present whenever
    // VideoScreen is.
    PIPBroadcastReceiver(player)
}

/**
 * A lighter public variant. It draws through PlayerSurface's raw Surface rather than a PlayerView
 * and has no shutter, buffering, casting or subtitle layers; aspectRatio serves only as the
 * fallback when the player reports none.
 */
@Composable
fun VideoSurface(
    modifier: Modifier = Modifier,
    player: MediaPlayer,
    aspectRatio: Float = 16f / 9f,
    surfaceType: Int = SURFACE_TYPE_SURFACE_VIEW,
    mode: ResizeMode = ResizeMode.Fit,
    errorMessage: @Composable (PlayerError) -> Unit = { error ->
        ToComposable(error = error, retryAction = { player.retry() })
    },
    controller: @Composable () -> Unit = { PlayerController(player = player, onBackButtonClick = {}) },
) {
    val playerState: PlayerState = player.playerState.collectAsState().value

    val ratio = if (playerState.videoDimension.aspectRatio() <= 0.0f) {
        aspectRatio
    } else {
        playerState.videoDimension.aspectRatio()
    }

    Box(
        modifier = modifier
            .background(Color.Transparent)
            .resize(videoAspectRatio = ratio, resizeMode = mode),
        contentAlignment = Alignment.TopStart,
    ) {
        if (playerState is PlayerState.Active) {
            PlayerSurface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .testTag(TestTag_VideoSurface),
                player = player,
                surfaceType = surfaceType,
            )
        }

        if (playerState.hasError) {
            errorMessage(playerState.error!!)
        }

        controller()
    }
}

/**
 * The onInit block registers onSurface. Each time a surface is created it is given to the player,
 * and its onDestroyed callback clears the player's video view. A recreated surface is therefore
 * rebound each time.
 */
@Composable
fun PlayerSurface(
    modifier: Modifier = Modifier,
    player: MediaPlayer,
    surfaceType: Int = SURFACE_TYPE_SURFACE_VIEW,
) {
    val playerState: PlayerState = player.playerState.collectAsState().value

    val onSurfaceCreated: (Surface) -> Unit = { surface ->
        player.setVideoView { it.setVideoSurface(surface) }
    }

    val onSurfaceDestroyed: () -> Unit = {
        player.clearVideoView()
    }

    val onSurfaceInitialized: AndroidExternalSurfaceScope.() -> Unit = {
        onSurface { surface, _, _ ->
            onSurfaceCreated(surface)
            surface.onDestroyed { onSurfaceDestroyed() }
        }
    }

    when (surfaceType) {
        SURFACE_TYPE_SURFACE_VIEW -> {
            // A non-opaque SurfaceView whose z-order follows closeShutter: OnTop while the shutter
            // is closed, Behind otherwise. A change of closeShutter recomposes this call with the
            // new order.
            AndroidExternalSurface(
                modifier = modifier,
                isOpaque = false,
                zOrder = if (playerState.closeShutter) {
                    AndroidExternalSurfaceZOrder.OnTop
                } else {
                    AndroidExternalSurfaceZOrder.Behind
                },
                onInit = onSurfaceInitialized,
            )
        }

        SURFACE_TYPE_TEXTURE_VIEW -> {
            AndroidEmbeddedExternalSurface(
                modifier = modifier,
                onInit = onSurfaceInitialized,
            )
        }

        else -> throw IllegalArgumentException("Unrecognized surface type: $surfaceType")
    }
}

@Composable
private fun VideoSurface(
    modifier: Modifier,
    player: MediaPlayer,
    onSourceRectHintChanged: (rect: Rect) -> Unit = {},
    mode: ResizeMode,
    enableDefaultController: Boolean = false,
    customSubtitleView: Boolean = false,
) {
    val context = LocalContext.current

    val subtitleConfig = LocalSubtitleConfig.current
        ?: SubtitleConfig(style = defaultCaptionStyle(context))

    // Remembered so that the AndroidView factory and the frame-rate collector below both use this
    // one PlayerView instance.
    val playerView = remember { PlayerView(context) }

    // Keyed on Unit, so the collector starts once and runs until the composable leaves. mapNotNull
    // drops null rates and distinctUntilChanged drops repeats. For example, the rates 50, 50,
    // null, 60 lead to two calls: 50 and 60.
    LaunchedEffect(Unit) {
        player.playerState
            .mapNotNull { it.preferredRefreshRate }
            .distinctUntilChanged { old, new -> old == new }
            .collect { frameRate -> switchFrameRate(frameRate, playerView) }
    }

    // The factory attaches the picture-in-picture tracking once. update runs again on each
    // recomposition and reapplies the controller flags, subtitle styling and player binding.
    // onRelease clears the player's video view when the view is discarded.
    AndroidView(
        factory = {
            playerView.apply {
                trackPipHint(
                    onSourceRectHintChanged = onSourceRectHintChanged,
                    playerView = this,
                )
            }
        },
        modifier = modifier,
        onReset = {},
        onRelease = { _ ->
            player.clearVideoView()
        },
        update = { view ->
            view.useController = enableDefaultController
            view.controllerAutoShow = enableDefaultController

            if (customSubtitleView) {
                // When the caller draws its own subtitles, PlayerView's built-in subtitle view is
                // hidden so the two don't overlap.
                view.subtitleView?.isVisible = false
            }

            view.subtitleView?.styleSubtitleView(
                context = context,
                config = subtitleConfig.copy(
                    paddingBottom = if (mode == ResizeMode.Zoom) 48.dp else subtitleConfig.paddingBottom,
                ),
            )

            player.setVideoView { exoPlayer -> view.player = exoPlayer }
        },

    )
}

/**
 * Asks the display to match the content's frame rate through a SurfaceControl transaction on the
 * PlayerView's surface. If the current display mode lists the rate among its seamless
 * alternatives, only a seamless change is requested. Otherwise a change is forced only when the
 * user's match-content preference is ALWAYS, and in every other case nothing is set.
 */
fun switchFrameRate(newRefreshRate: Float, playerView: PlayerView) {
    val context = playerView.context
    // Assumes the PlayerView renders into a SurfaceView. With any other surface type this cast
    // throws. Before the view has created its surface there is no control, and nothing is switched.
    val surfaceControl: SurfaceControl = (playerView.videoSurfaceView as SurfaceView).surfaceControl ?: return

    val transaction = SurfaceControl.Transaction()

    @Suppress("DEPRECATION")
    val supportedModes = context.display?.mode?.alternativeRefreshRates

    // Exact Float equality: 59.94f does not match an alternative listed as 60f, so that rate falls
    // through to the preference check.
    if (supportedModes?.toList()?.contains(newRefreshRate) == true) {
        transaction
            .setFrameRate(
                surfaceControl,
                newRefreshRate,
                Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS,
            ).apply()
        return
    }

    val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    // The user's system setting decides whether a non-seamless switch, which may blank the screen
    // briefly, is allowed.
    if (displayManager.matchContentFrameRateUserPreference == DisplayManager.MATCH_CONTENT_FRAMERATE_ALWAYS) {
        transaction
            .setFrameRate(
                surfaceControl,
                newRefreshRate,
                Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                Surface.CHANGE_FRAME_RATE_ALWAYS,
            ).apply()
    }
}

/**
 * Same decision as the PlayerView overload, but setFrameRate is called directly on a Surface the
 * caller owns, so no SurfaceView cast or transaction is needed.
 */
fun switchFrameRate(newRefreshRate: Float, context: Context, surface: Surface) {
    @Suppress("DEPRECATION")
    val supportedModes = context.display?.mode?.alternativeRefreshRates

    if (supportedModes?.toList()?.contains(newRefreshRate) == true) {
        surface.setFrameRate(
            newRefreshRate,
            Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
            Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS,
        )
        return
    }

    val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    if (displayManager.matchContentFrameRateUserPreference == DisplayManager.MATCH_CONTENT_FRAMERATE_ALWAYS) {
        surface.setFrameRate(
            newRefreshRate,
            Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
            Surface.CHANGE_FRAME_RATE_ALWAYS,
        )
    }
}

// Reports the visible bounds of the player view whenever it is attached, scrolled or laid out anew.
private fun trackPipHint(
    onSourceRectHintChanged: (rect: Rect) -> Unit,
    playerView: PlayerView,
) {
    // Fills the Rect with the view's visible area in global coordinates; the Boolean result of
    // getGlobalVisibleRect is ignored.
    fun positionInWindow(view: View): Rect {
        return Rect().apply {
            view.getGlobalVisibleRect(this)
            set(left, top, right, bottom)
        }
    }

    // Reports only when the bounds actually changed. The rect sent is the global visible area, not
    // the parent-relative left and top the listener receives.
    val layoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            onSourceRectHintChanged(
                positionInWindow(v),
            )
        }
    }

    // Fires on any scroll in the view tree, since scrolling moves the view on screen without
    // changing its layout bounds.
    val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        onSourceRectHintChanged(
            positionInWindow(playerView),
        )
    }

    playerView.addOnAttachStateChangeListener(
        object : View.OnAttachStateChangeListener {
            // Reports once on attach so the hint is set before any scroll or layout change. The
            // two listeners are registered only while attached.
            override fun onViewAttachedToWindow(v: View) {
                onSourceRectHintChanged(
                    positionInWindow(playerView),
                )
                playerView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
                playerView.addOnLayoutChangeListener(layoutChangeListener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Removal goes through the detaching view's current ViewTreeObserver. This stops a
                // detached PlayerView from receiving callbacks, and re-attaching registers the
                // listeners again.
                v.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                v.removeOnLayoutChangeListener(layoutChangeListener)
            }
        },
    )
}

/**
 * Walks the chain of ContextWrapper base contexts until a ComponentActivity is found. It throws
 * IllegalStateException if the chain ends without one, for example for an application context.
 */
fun Context.findActivity(): ComponentActivity {
    var context = this
    while (context is ContextWrapper) {
        if (context is ComponentActivity) return context
        context = context.baseContext
    }
    throw IllegalStateException("findActivity be called in the context of an Activity")
}
