/*
 * Holds the UI state of a video player's controls as StateFlows that the screen observes and
 * changes through these methods. Each setter swaps in an updated copy with update, which is
 * atomic, so concurrent changes are not lost. Showing or toggling the controls starts a
 * cancellable coroutine that tries to hide them after the configured timeout, and each new call
 * restarts that timer. The configuration travels through the SavedStateHandle:
 * setControllerConfiguration writes it, and a collector started in init copies it into a field
 * that later reads use.
 */
package se.norsazo.player.ui.viewmodel

import android.content.res.Configuration
import android.graphics.Rect
import android.util.Rational
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VideoControllerViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Starts with defaults and is replaced by the init collector; only the starting visibility and
     * the hide timeout are read from it.
     */
    private var controllerConfiguration: VideoControllerConfig = VideoControllerConfig()

    private val _dialogVisibility = MutableStateFlow(PlayerDialogVisibility(false, false))

    /**
     * Pending auto-hide coroutine, kept so the next call can cancel it before scheduling another.
     */
    private var controllerVisibilityJob: Job? = null

    /**
     * Does not assign the field directly; the value is stored in saved state under SAVED_STATE_KEY
     * and reaches controllerConfiguration through the collector in init.
     */
    fun setControllerConfiguration(config: VideoControllerConfig) =
        savedStateHandle.set(VideoControllerConfig.SAVED_STATE_KEY, config)

    init {
        // Collect controller configurations
        viewModelScope.launch {
            savedStateHandle.getStateFlow(
                VideoControllerConfig.SAVED_STATE_KEY,
                VideoControllerConfig()
            ).collectLatest { config ->
                controllerConfiguration = config
            }
        }
    }

    /**
     * The starting visibility is read once here, so later configuration changes affect only the
     * hide timeout.
     */
    private val _state = MutableStateFlow(
        VideoControllerState(
            controllerConfiguration.controllerVisibilityOnStart
        )
    )
    val state = _state.asStateFlow()
    val dialogVisibilityState = _dialogVisibility.asStateFlow()

    private fun tryHideController() {
        // Cancelling first makes each call restart the countdown, so the controls stay up a full
        // timeout after the last interaction.
        controllerVisibilityJob?.cancel()
        // Nothing to hide: after a toggle that hid the controls, the old job is cancelled and no
        // new one starts.
        if (!_state.value.controllerVisibility) {
            return
        }

        controllerVisibilityJob = viewModelScope.launch {
            delay(controllerConfiguration.controllerVisibilityTimeout)
            _state.update { controllerState ->
                controllerState.tryHide()
            }
        }
    }

    fun showController() {
        _state.update { controllerState ->
            controllerState.showController()
        }
        tryHideController()
    }

    fun hideControllers() {
        _state.update { controllerState ->
            controllerState.hideController()
        }
    }

    fun toggleController() {
        _state.update { controllerState ->
            controllerState.tryToggleController()
        }
        tryHideController()
    }

    fun keepControllersVisible(lock: Boolean) {
        _state.update { controllerState ->
            controllerState.copy(
                keepControllersVisible = lock,
            )
        }

        // Restarts the countdown, so the timer that fires reads the new lock value.
        tryHideController()
    }

    fun setThumbnailVisibility(visibility: Boolean) {
        _state.update { controllerState ->
            controllerState.copy(thumbnailVisibility = visibility)
        }
    }

    fun setLiveEdgePositionPx(livePositionPx: Float) {
        _state.update { controllerState ->
            controllerState.copy(liveEdgePositionPx = livePositionPx)
        }
    }

    fun setScrubPositionMillis(scrubPositionMillis: Long) {
        _state.update { controllerState ->
            controllerState.copy(scrubPositionMillis = scrubPositionMillis)
        }
    }

    /**
     * Ignored while thumbnails are hidden; the state is returned unchanged.
     */
    fun setScrubPositionPx(positionFraction: Float) {
        _state.update { controllerState ->
            if (controllerState.thumbnailVisibility) {
                controllerState.copy(scrubPositionPx = positionFraction)
            } else {
                controllerState
            }
        }
    }

    fun showAccessibilityDialog(visible: Boolean) {
        _dialogVisibility.update { visibility ->
            visibility.copy(isAccessibilityDialogVisible = visible)
        }
    }

    fun showSettingsDialog(visible: Boolean) {
        _dialogVisibility.update { visibility ->
            visibility.copy(isSettingsDialogVisible = visible)
        }
    }

    /**
     * Acts only in landscape. A null argument flips the current value, so false becomes true; an
     * explicit value is set as given.
     */
    fun zoomToFit(zoom: Boolean? = null) {
        if (!_state.value.isLandscape) {
            return
        }
        _state.update { state ->
            state.copy(
                zoom = zoom ?: !state.zoom
            )
        }
    }

    /**
     * Any value other than ORIENTATION_LANDSCAPE, such as portrait or undefined, counts as not
     * landscape; zoom is left as it is.
     */
    fun setOrientation(orientation: Int) {
        _state.update { controllerState ->
            controllerState.copy(isLandscape = Configuration.ORIENTATION_LANDSCAPE == orientation)
        }
    }

    fun setPictureInPictureMode(inPictureInPictureMode: Boolean) {
        _state.update { controllerState ->
            controllerState.copy(isInPictureInPictureMode = inPictureInPictureMode)
        }

        // Entering picture-in-picture hides the controls; leaving it does not show them again.
        if (inPictureInPictureMode) hideControllers()
    }

    fun updateSourceRectHint(hint: Rect) {
        _state.update { controllerState -> controllerState.updateRectHint(hint) }
    }

    fun updateAspectRatio(width: Int, height: Int) {
        _state.update { controllerState ->
            controllerState.updateRational(Rational(width, height))
        }
    }
}
