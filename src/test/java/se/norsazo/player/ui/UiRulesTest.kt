/*
 * Checks the small UI rules on their own: time and date formatting, the cutting of sprite cells,
 * the resize modifier, and the VideoControllerViewModel's state rules, including its
 * picture-in-picture parameters. The view model is used without a screen. Time is moved forward
 * with idleMain, which steps the paused main looper, so the delayed hide runs at a known moment.
 * The resize test composes a fixed-size box into a Robolectric activity and reads the sizes back
 * in dp.
 */
package se.norsazo.player.ui

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Looper
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.norsazo.player.common.model.tracks.Thumbnail
import se.norsazo.player.common.util.formatPrettyVideoDate
import se.norsazo.player.ui.utils.ResizeMode
import se.norsazo.player.ui.utils.resize
import se.norsazo.player.ui.utils.timeString
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel
import se.norsazo.player.ui.widgets.getRect

@RunWith(RobolectricTestRunner::class)
class UiRulesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun timeStringShowsMinutesThenHours() {
        // 999 ms shows as 00:00, so seconds are truncated, not rounded. Hours appear, unpadded,
        // only from one hour on: 3 723 000 ms is 1 h 2 min 3 s.
        assertEquals("00:00", timeString(999))
        assertEquals("01:35", timeString(95_000))
        assertEquals("59:59", timeString(3_599_000))
        assertEquals("1:02:03", timeString(3_723_000))
    }

    @Test
    fun videoDatesAreLabelledByTheirOwnDay() {
        val zone = ZoneId.systemDefault()
        fun at(days: Long, hour: Int) = LocalDate.now(zone).plusDays(days).atTime(hour, 0).atZone(zone).toInstant()
        assertEquals("\nIgår 12:00", formatPrettyVideoDate(at(-1, 12)))
        assertEquals("\nImorgon 12:00", formatPrettyVideoDate(at(1, 12)))
        // Today at 20:00 and today at 08:00 get different labels, so the hour changes the wording
        // for the same day.
        assertEquals("\nIkväll 20:00", formatPrettyVideoDate(at(0, 20)))
        assertEquals("\nIdag 08:00", formatPrettyVideoDate(at(0, 8)))
        // Dates more than a year back lose the relative label and the leading newline, showing
        // day, month name and four-digit year.
        assertTrue(formatPrettyVideoDate(at(-400, 12)).matches(Regex("\\d+ \\S+ \\d{4}")))
    }

    @Test
    fun aSpriteWithoutACellSizeIsCutInDefaultCells() {
        val sprite = Thumbnail("https://sprite", 5, 4, 0, 0, 1000)
        // At density 1 the expected rect is in pixels: 154 wide and 84 high, starting at x 322 and
        // y 2, for the cell reached at 2 500 ms.
        assertEquals(androidx.compose.ui.geometry.Rect(322f, 2f, 476f, 86f), getRect(2_500, Density(1f), sprite))
    }

    @Test
    fun resizeFitsInsideOrCoversTheSpace() {
        val mode = androidx.compose.runtime.mutableStateOf(ResizeMode.Fit)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Box(Modifier.size(320.dp, 240.dp)) {
                Box(Modifier.resize(16f / 9f, mode.value)) { Box(Modifier.fillMaxSize().testTag("video")) }
            }
        }
        val density = rule.onNodeWithTag("video").fetchSemanticsNode().layoutInfo.density.density
        fun size() = rule.onNodeWithTag("video").fetchSemanticsNode().size.let { Math.round(it.width / density) to Math.round(it.height / density) }
        // Fit is limited by width: 320 dp at 16:9 gives 320 / (16 / 9) = 180 dp high.
        assertEquals(320 to 180, size())
        mode.value = ResizeMode.Zoom
        rule.waitForIdle()
        // Zoom covers by height: 240 dp at 16:9 gives 240 × 16 / 9 ≈ 426.7, which rounds to 427
        // dp, wider than the box.
        assertEquals(427 to 240, size())
    }

    @Test
    fun viewModelHidesControllerAfterTimeoutUnlessKeptVisible() {
        val model = VideoControllerViewModel(SavedStateHandle())
        fun visible() = model.state.value.controllerVisibility
        model.showController()
        // Still visible at 2.9 s and hidden by 3.1 s, so the hide timeout falls between those two
        // times.
        idleMain(2_900)
        assertTrue(visible())
        idleMain(200)
        assertFalse(visible())

        // A pinned controller shows on a tap and stays; a tap does not hide it.
        model.keepControllersVisible(true)
        // Two toggles while pinned leave the controller visible, since the pin stops a toggle from
        // hiding it.
        model.toggleController()
        model.toggleController()
        idleMain(5_000)
        assertTrue(visible())
        model.keepControllersVisible(false)
        idleMain(3_100)
        assertFalse(visible())

        // Scrub positions count only while the thumbnail shows.
        model.setScrubPositionPx(40f)
        assertEquals(0f, model.state.value.scrubPositionPx)
        model.setThumbnailVisibility(true)
        model.setScrubPositionPx(40f)
        assertEquals(40f, model.state.value.scrubPositionPx)

        // Zoom toggles only in landscape.
        model.zoomToFit()
        assertFalse(model.state.value.zoom)
        model.setOrientation(Configuration.ORIENTATION_LANDSCAPE)
        model.zoomToFit()
        assertTrue(model.state.value.zoom)

        // Entering picture-in-picture hides the controller; dialogs open and close apart.
        model.showController()
        model.setPictureInPictureMode(true)
        assertTrue(model.state.value.isInPictureInPictureMode)
        assertFalse(visible())
        model.showSettingsDialog(true)
        model.showAccessibilityDialog(true)
        model.showAccessibilityDialog(false)
        assertTrue(model.dialogVisibilityState.value.isSettingsDialogVisible)
        assertFalse(model.dialogVisibilityState.value.isAccessibilityDialogVisible)
    }

    @Test
    fun pictureInPictureParamsKeepARatioInRangeAndTheSourceRect() {
        val model = VideoControllerViewModel(SavedStateHandle())
        fun ratio() = model.state.value.pipParameters.aspectRatio
        model.updateAspectRatio(1920, 1080)
        assertEquals(Rational(16, 9), ratio())
        model.updateAspectRatio(1080, 1920)
        assertEquals(Rational(9, 16), ratio())
        model.updateAspectRatio(3000, 1000)
        // 3000 by 1000 is 3:1, beyond the 2.39:1 limit Android sets for picture-in-picture ratios.
        // It falls back to 16:9 rather than being clamped, and 0 by 0 falls back the same way.
        assertEquals(Rational(16, 9), ratio())
        model.updateAspectRatio(0, 0)
        assertEquals(Rational(16, 9), ratio())
        model.updateSourceRectHint(Rect(0, 10, 320, 190))
        assertEquals(Rect(0, 10, 320, 190), model.state.value.pipParameters.sourceRect)
    }

    private fun idleMain(millis: Long) {
        // Advances the looper in 100 ms steps. millis / 100 truncates, so 2 900 runs 29 steps and
        // 3 100 runs 31.
        repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }
}
