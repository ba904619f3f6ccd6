/*
 * Immutable UI state for a video controller, where each method returns a changed copy and leaves
 * the original as it was. Hiding and toggling respect the private keepControllersVisible flag. The
 * picture-in-picture parameters are changed by replacing their source rectangle or aspect ratio.
 */
package se.norsazo.player.ui.viewmodel

import android.graphics.Rect
import android.util.Rational

data class VideoControllerState(
    val controllerVisibility: Boolean = false,
    val liveEdgePositionPx: Float = 0.0f,
    val scrubPositionPx: Float = 0.0f,
    val scrubPositionMillis: Long = 0,
    val thumbnailVisibility: Boolean = false,
    val zoom: Boolean = false,
    val isLandscape: Boolean = false,
    val isInPictureInPictureMode: Boolean = false,
    val pipParameters: PictureInPictureParams = PictureInPictureParams(),
    private val keepControllersVisible: Boolean = false
) {
    fun showController() = copy(
        controllerVisibility = true
    )

    fun hideController() = copy(
        controllerVisibility = false
    )

    /**
     * With keepControllersVisible true the controller stays shown; otherwise it is hidden.
     */
    fun tryHide() = copy(
        controllerVisibility = keepControllersVisible
    )

    /**
     * A shown controller takes the value of keepControllersVisible, and a hidden one always
     * becomes shown.
     */
    fun tryToggleController() = copy(
        controllerVisibility = if (controllerVisibility) keepControllersVisible else true
    )

    fun updateRectHint(hint: Rect) = copy(
        pipParameters = pipParameters.copy(sourceRect = hint)
    )

    fun updateRational(rational: Rational): VideoControllerState {
        // Fall back to 16:9 when the ratio is outside the supported picture-in-picture range
        val asRatio = try {
            // The division is done in Double, so it does not throw: 16/9 gives about 1.78 and is
            // kept, while 1/3 gives about 0.33, which is below 0.41841 and falls back to 16:9. A
            // zero denominator gives Infinity or NaN, and both fail the range check.
            val division = rational.numerator.toDouble() / rational.denominator
            if (0.41841 <= division && division <= 2.39) {
                rational
            } else {
                Rational(16, 9)
            }
        } catch (e: Exception) {
            Rational(16, 9)
        }

        return copy(
            pipParameters = pipParameters.copy(aspectRatio = asRatio)
        )
    }
}
