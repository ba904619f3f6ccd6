/*
 * Drives the video screen and its controller in a Robolectric activity against the base class's
 * player manager, checking both what the user sees and what the player then does. Each test
 * composes VideoScreen into an activity it builds itself, starts an item with play and waits
 * through waitUi until playback really runs. Only then does it tap, drag or click nodes by content
 * description, and read back the VideoControllerViewModel state and the player's state. Native
 * graphics mode lets the thumbnail test draw the window into a bitmap and look for pixels of a
 * given colour.
 */
package se.norsazo.player.ui

import android.app.PictureInPictureParams
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import se.norsazo.player.AttachedPlayer
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.SubtitleState
import se.norsazo.player.ui.screen.ControllerConfiguration
import se.norsazo.player.ui.screen.PlayerController
import se.norsazo.player.ui.screen.createPipParams
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel
import se.norsazo.player.waitFor
import unnamed.ShowBuffering
import unnamed.VideoScreen

/** VideoScreen with its PlayerController over a PlayerManager playing a stand-in video. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerScreenTest : AttachedPlayer() {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: ComponentActivity
    /**
     * Lazy because activity is only assigned when a test builds it, so the first read of model
     * must come after that; ViewModelProvider then returns the ViewModel stored on that activity.
     */
    private val model by lazy { ViewModelProvider(activity)[VideoControllerViewModel::class.java] }

    private fun showPlaying(id: String) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            VideoScreen(player = manager, controller = { PlayerController(player = manager, onBackButtonClick = {}) })
        }
        play(id)
        // Waiting until the item is playing, not loading and past position zero means later taps
        // and seeks act on running playback rather than on a player still starting.
        waitUi { active?.isPlaying == true && !active!!.isLoading && progress() > 0 }
    }

    private fun waitUi(done: () -> Boolean) = waitFor { rule.waitForIdle(); done() }

    private fun string(id: Int) = activity.getString(id)

    private fun node(description: Int) = rule.onNodeWithContentDescription(string(description))

    private fun root(): SemanticsNodeInteraction = rule.onAllNodes(isRoot()).onFirst()

    private fun tapScreen() = root().performTouchInput { click(Offset(width / 2f, height / 4f)) }

    private fun showControls() {
        // Taps only while the controller is hidden, because a tap on a visible controller would
        // toggle it off again.
        if (!model.state.value.controllerVisibility) tapScreen()
        waitUi { model.state.value.controllerVisibility }
    }

    @Test
    fun controlsShowOnTapHideAfterTimeoutAndDrivePlayback() {
        showPlaying("vod-3")
        node(R.string.accessibility_player_txt_pause).assertDoesNotExist()
        tapScreen()
        waitUi { model.state.value.controllerVisibility }
        node(R.string.accessibility_player_txt_pause).assertExists()
        node(R.string.accessibility_back_button).assertDoesNotExist()
        // No input is given here: the controller hides on its own once its timeout passes, which
        // UiRulesTest puts between 2.9 and 3.1 seconds.
        waitUi { !model.state.value.controllerVisibility }
        rule.waitForIdle()
        node(R.string.accessibility_player_txt_pause).assertDoesNotExist()

        tapScreen()
        // While playing, the button is described as pause; once paused, the same button is
        // described as play, which is how the next click finds it.
        node(R.string.accessibility_player_txt_pause).performClick()
        waitUi { active?.playback == Playback.Paused }
        node(R.string.accessibility_player_txt_play).performClick()
        waitUi { active?.playback == Playback.Playing }

        // Pausing first keeps the position still, so the jumps land exactly: 2 000 plus 15 000
        // gives 17 000, and 15 seconds back returns to 2 000.
        manager.pause()
        waitUi { active?.playback == Playback.Paused }
        manager.seekTo(2_000)
        showControls()
        node(R.string.accessibility_player_txt_forward_15).performClick()
        assertEquals(17_000L, progress())
        node(R.string.accessibility_player_txt_replay_15).performClick()
        assertEquals(2_000L, progress())
    }

    @Test
    fun draggingTheProgressBarShowsTheThumbnailCellAndSeeks() {
        showPlaying("vod-3")
        manager.pause()
        tapScreen()
        waitUi { active?.playback == Playback.Paused && model.state.value.controllerVisibility }
        // The bar lies under the time row: from 16 dp to 16 dp short of the right edge.
        val total = rule.onNodeWithText("00:30", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val density = activity.resources.displayMetrics.density
        val y = total.bottom + 12 * density
        val left = 16 * density
        // The bar spans the root width less 16 dp on each side, so its midpoint is left + barWidth
        // / 2. Passing through the quarter point makes the gesture a drag, not a tap.
        val barWidth = root().fetchSemanticsNode().size.width - 2 * left
        root().performTouchInput {
            down(Offset(left, y))
            moveTo(Offset(left + barWidth / 4, y))
            moveTo(Offset(left + barWidth / 2, y))
        }
        waitUi { model.state.value.thumbnailVisibility }
        val target = model.state.value.scrubPositionMillis
        // Half of the 30-second bar is about 15 seconds, so the scrub position must lie within 200
        // ms of 15 040.
        assertEquals(15_040.0, target.toDouble(), 200.0)
        rule.onNodeWithText("00:15", useUnmergedTree = true).assertExists()
        // The cell for 15 seconds must be drawn and the cell for 14 seconds must not, which shows
        // the sprite cell follows the scrub position.
        waitFor { rule.waitForIdle(); thumbnailCellDrawn(15) }
        assertFalse(thumbnailCellDrawn(14))

        root().performTouchInput { up() }
        waitUi { !model.state.value.thumbnailVisibility }
        assertEquals(target, progress())
    }

    /** Whether pixels of the sprite's cell for [second] (a shade of its own) are on the screen. */
    private fun thumbnailCellDrawn(second: Int): Boolean {
        // At saturation 0.6 and brightness 0.8 this gives RGB (82, 204, 204) for second 15 and
        // (82, 204, 180) for second 14. Their blue channels are 24 apart, far outside the
        // tolerance in near.
        val color = java.awt.Color.getHSBColor(second / 30f, 0.6f, 0.8f).rgb
        val bitmap = android.graphics.Bitmap.createBitmap(
            activity.window.decorView.width, activity.window.decorView.height, android.graphics.Bitmap.Config.ARGB_8888
        )
        activity.window.decorView.draw(android.graphics.Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // More than 100 matching pixels are required, so a few stray pixels of a similar shade
        // elsewhere do not count.
        return pixels.count { near(it, color) } > 100
    }

    private fun near(a: Int, b: Int) =
        Math.abs(Color.red(a) - Color.red(b)) < 6 && Math.abs(Color.green(a) - Color.green(b)) < 6 &&
            Math.abs(Color.blue(a) - Color.blue(b)) < 6

    @Test
    fun dialogsAndSpeedSheetChangeSettingsAndTracks() {
        showPlaying("vod-3")
        showControls()
        node(R.string.settings_label).performClick()
        rule.onNodeWithText(string(R.string.autoplay)).performClick()
        rule.onNodeWithText(string(R.string.limit_datarate)).performClick()
        waitUi { !manager.settingsState.value.autoPlay && manager.settingsState.value.forceLowestBitrate }
        rule.onNodeWithText("Close").performClick()
        waitUi { !model.dialogVisibilityState.value.isSettingsDialogVisible }

        showControls()
        node(R.string.sound_and_subtitles).performClick()
        val tracks = active!!.currentMediaItemTracks().textTracks
        val swedish = tracks.single { it.languageCode == "sv" }
        // Selecting another track first and the Swedish one last makes every click a real change
        // of selection, and leaves Swedish active for the cue check below.
        for (track in listOf(tracks.first { it.id != swedish.id }, swedish)) {
            rule.onNodeWithText(track.label!!).performClick()
            waitUi { active!!.currentMediaItemTracks().selectedTextTrack()?.id == track.id }
        }
        rule.onNodeWithText(string(R.string.close)).performClick()
        waitUi { (manager.subtitleState.value as? SubtitleState.WithCues)?.subtitles?.cues?.isNotEmpty() == true }

        showControls()
        node(R.string.playback_speed).performClick()
        rule.onNodeWithText("1.5x").performClick()
        waitUi { manager.settingsState.value.playbackSpeed == 1.5f }
    }

    @Test
    fun pictureInPictureActionsPauseAndResumeThroughTheReceiver() {
        showPlaying("vod-3")
        // Rebuilds the params from the current player and controller state, so each call reflects
        // the latest playback; the !! fails the test if no builder is returned.
        fun params() = createPipParams(manager.playerState.value, activity, true, model.state.value)!!.build()
        val playing = params()
        assertEquals(string(R.string.accessibility_player_txt_pause), playing.actions.single().title)
        assertEquals(android.util.Rational(16, 9), playing.aspectRatio)
        assertNotNull(playing.sourceRectHint)
        assertTrue(playing.sourceRectHint!!.width() > 0)

        // Sending the action's PendingIntent pauses the player through the receiver, and the
        // rebuilt params then offer play instead.
        playing.actions.single().actionIntent.send()
        waitUi { active?.playback == Playback.Paused }
        val paused = params()
        assertEquals(string(R.string.accessibility_player_txt_play), paused.actions.single().title)
        paused.actions.single().actionIntent.send()
        waitUi { active?.playback == Playback.Playing }
    }

    @Test
    fun bufferingShowsWhileThePlayerLoads() {
        var shown = false
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            VideoScreen(player = manager, showBuffering = ShowBuffering.Always, buffering = { shown = true }, controller = {})
        }
        play("vod-3")
        waitUi { active?.isPlaying == true && !active!!.isLoading && progress() > 1_500 }
        // With the server gone, the start of the video can't be loaded again.
        server.close()
        // Seeking back needs data from the closed server, so the player stays buffering and the
        // buffering slot gets composed, setting shown.
        manager.seekTo(0)
        waitUi { shown }
    }

    /**
     * Keeps the last params the screen sets instead of passing them to the platform, so the test
     * can read isAutoEnterEnabled from them.
     */
    class PipActivity : ComponentActivity() {
        var params: PictureInPictureParams? = null
        override fun setPictureInPictureParams(params: PictureInPictureParams) {
            this.params = params
        }
    }

    @Test
    fun autoEnterIsSwitchedOffOnceThePictureInPictureIsNoLongerWanted() {
        val wanted = mutableStateOf(true)
        val pipActivity = Robolectric.buildActivity(PipActivity::class.java).setup().get()
        pipActivity.setContent {
            VideoScreen(player = manager, controller = {
                PlayerController(player = manager, configuration = ControllerConfiguration(pipModeEnabled = wanted.value), onBackButtonClick = {})
            })
        }
        play("vod-3")
        waitUi { active?.isPlaying == true && pipActivity.params?.isAutoEnterEnabled == true }
        wanted.value = false
        // Turning the wish off must push new params with auto-enter disabled; merely sending no
        // further params would leave the old true value.
        waitUi { pipActivity.params?.isAutoEnterEnabled == false }
    }
}
