/*
 * Tests PlayerManager playback against a local VideoApiServer under Robolectric, where media time
 * moves only while the main looper is idled. Before each test, AttachedPlayer builds the manager
 * as the app does and collects its analytics events. It then attaches the manager to the
 * application on a main-thread coroutine and waits for its media session. After each test it
 * cancels that attachment, idles and closes the server. The player helper reaches the underlying
 * Media3 Player through setVideoView, so tests can compare the manager's state with what the
 * player really does.
 */
package se.norsazo.player

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.norsazo.player.client.NotAvailableException
import se.norsazo.player.common.PreviousOutcome
import se.norsazo.player.common.model.analytics.Event
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerError
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.SubtitleState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.settings.AnalyticsSettings
import se.norsazo.player.settings.ApiEnvironment
import se.norsazo.player.settings.PlaybackParameterSettings
import se.norsazo.player.settings.PlayerManagerSettings
import se.norsazo.stubs.VideoApiServer

/** Idles the main looper in 10 ms steps until [done] holds, for at most [seconds] of wall time. */
fun waitFor(seconds: Long = 20, done: () -> Boolean) {
    // done is checked before each idle, so a condition that already holds returns at once without
    // advancing the clock.
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Each step advances the looper's clock 10 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Keeps the looper's clock within reach of the loads that run in real time on other threads.
        Thread.sleep(1)
    }
}

/**
 * A PlayerManager built as the app builds it, attached on the main thread and pointed at the
 * stand-in video API.
 */
open class AttachedPlayer {
    /**
     * JUnit makes a new instance per test, so every test gets its own server on a free port.
     */
    protected val server = VideoApiServer(0)
    protected lateinit var manager: PlayerManager
    protected val events = mutableListOf<Event>()
    /**
     * Dispatchers.Main runs on the main looper, so these coroutines make progress only while a
     * test idles it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var attachment: Job? = null

    /**
     * Returning null builds the manager without analytics. It is called from attach, after
     * subclass fields are initialized, so an override may use them.
     */
    open fun analyticsSettings(): AnalyticsSettings? = null

    @Before
    fun attach() {
        // The decoder must be registered before the player is built, or no AAC decoder can be
        // found.
        SilentAacDecoder.install()
        System.setProperty(ApiEnvironment.URL_PROPERTY, server.baseUrl())
        manager = PlayerManager(
            PlayerManagerSettings.Builder()
                .setPlaybackParameters(PlaybackParameterSettings(videoApiUserAgent = "player-test"))
                .setAnalyticsSettings(analyticsSettings())
                .build()
        )
        // The event collector is launched outside attachment and is never cancelled by
        // attachAgain. Reattaching therefore keeps filling the same list.
        scope.launch { manager.eventState.collect { events.add(it) } }
        attachAgain()
    }

    protected fun attachAgain() {
        // Cancelling ends the previous attach call, and the idle runs that cancellation before a
        // new attach is launched.
        attachment?.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        attachment = scope.launch { manager.attach(RuntimeEnvironment.getApplication(), onAttached = {}) }
        // The wait ends once the new attach has produced a media session.
        waitFor { manager.mediaSession != null }
    }

    @After
    fun detach() {
        // Cancelling and idling before the server closes lets the attach coroutine finish its
        // cleanup while the server is still up.
        attachment?.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
        // Clearing the property keeps later tests from picking up this server's port.
        System.clearProperty(ApiEnvironment.URL_PROPERTY)
    }

    protected fun play(id: String) = manager.play(0, listOf(MediaTrack.OnDemand(svtId = id)))

    /**
     * Null while the state is not Active. Waits written as active?.x == true stay false until
     * playback state exists.
     */
    protected val active get() = manager.playerState.value as? PlayerState.Active

    protected fun progress() = manager.progressState.value.progressMillis()

    /**
     * Relies on setVideoView calling the lambda before it returns. If it does not, result stays
     * null and the unchecked cast returns null.
     */
    protected fun <R> player(block: (Player) -> R): R {
        var result: R? = null
        manager.setVideoView { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as R
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerManagerTest : AttachedPlayer() {

    @Test
    fun videoIdPlaysWithMovingProgressAndEnds() {
        play("vod-1")
        waitFor { active?.isPlaying == true && progress() > 500 }
        val item = active!!.currentMediaItem()
        assertEquals("Deltävling 1", item.subtitle)
        // Item metadata gives whole seconds (8), while progressState reports 8_064 ms for the same
        // item, so both are asserted.
        assertEquals(8L, item.durationSeconds)
        assertTrue(item.manifestUrl!!.endsWith("/media/vod-1/manifest.mpd"))
        assertEquals(8_064L, manager.progressState.value.durationMillis)

        // At the end of the queue the player reaches STATE_ENDED while the manager reports Paused,
        // and both IsPlaying and QueueFinished events must have been sent.
        waitFor { player { it.playbackState } == Player.STATE_ENDED && active?.playback == Playback.Paused }
        assertTrue(events.any { it is Event.IsPlaying })
        assertTrue(events.any { it is Event.QueueFinished })
    }

    @Test
    fun pauseSeekAndResume() {
        play("vod-1")
        waitFor { progress() > 300 }
        manager.pause()
        waitFor { !player { it.isPlaying } }
        assertEquals(Playback.Paused, active!!.playback)
        val pausedAt = player { it.currentPosition }
        // 500 ms of idling must leave the paused position unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(pausedAt, player { it.currentPosition })

        // seekTo must move both the manager's progress and the player's position at once, with no
        // idling.
        manager.seekTo(2_000)
        assertEquals(2_000L, progress())
        assertEquals(2_000L, player { it.currentPosition })

        // From Paused, togglePlayback resumes, and progress must pass 2_200 to show that it
        // continues from the seek target.
        manager.togglePlayback()
        waitFor { player { it.isPlaying } && progress() > 2_200 }
        assertEquals(Playback.Playing, active!!.playback)
    }

    @Test
    fun queueAdvancesByItselfAndStepsBack() {
        // Waiting for index 1 with progress between 1 and 1_000 catches the queue just after it
        // has moved on from vod-2 by itself.
        manager.play(0, listOf(MediaTrack.OnDemand(svtId = "vod-2"), MediaTrack.OnDemand(svtId = "vod-1")))
        waitFor { active?.currentMediaIndex == 1 && progress() in 1..1_000 }
        assertEquals("vod-1", active!!.currentMediaItem().svtId)
        assertEquals(Playback.Playing, active!!.playback)

        // Early in item 1 the first call is expected to skip back to item 0. At the start of item
        // 0, which has no item before it, the second call must scrub to the start instead.
        assertEquals(PreviousOutcome.SKIP_BACK, manager.playPreviousOrRestart())
        assertEquals(0, active!!.currentMediaIndex)
        assertEquals(0, player { it.currentMediaItemIndex })
        assertEquals(PreviousOutcome.SCRUB_TO_START, manager.playPreviousOrRestart())
    }

    @Test
    fun detachedPlayerAttachesAgain() {
        play("vod-2")
        waitFor { progress() > 0 }
        // Reattaching mid-playback resets progress to 0, and the same id must then play again.
        attachAgain()
        assertEquals(0L, progress())
        play("vod-2")
        waitFor { progress() > 0 && player { it.isPlaying } }
    }

    @Test
    fun playerSettingsReachThePlayer() {
        play("vod-2")
        waitFor { active?.isPlaying == true }
        // autoPlay = false must show up as ExoPlayer's pauseAtEndOfMediaItems, and mute as volume
        // 0.
        manager.setPlayerSettings(autoPlay = false, playbackSpeed = 1.5f, mute = true)
        waitFor { player { it.playbackParameters.speed } == 1.5f }
        assertEquals(0f, player { it.volume })
        assertTrue(player { (it as ExoPlayer).pauseAtEndOfMediaItems })

        // This call omits playbackSpeed, yet settingsState keeps the earlier 1.5, so each call
        // changes only the settings it names.
        manager.setPlayerSettings(volume = 0.5f, mute = false)
        waitFor { player { it.volume } == 0.5f }
        assertEquals(1.5f, manager.settingsState.value.playbackSpeed)
    }

    @Test
    fun autoPlayOffPausesAtAnItemsEndAndATapPlaysTheNext() {
        manager.setPlayerSettings(autoPlay = false)
        manager.play(0, listOf(MediaTrack.OnDemand(svtId = "vod-2"), MediaTrack.OnDemand(svtId = "vod-1")))
        // The first item plays, then playWhenReady drops at its end while the index is still 0.
        // togglePlayback then starts item 1.
        waitFor { player { it.isPlaying } }
        waitFor { !player { it.playWhenReady } }
        assertEquals(0, player { it.currentMediaItemIndex })
        assertEquals(Playback.Paused, active!!.playback)
        manager.togglePlayback()
        waitFor { player { it.isPlaying && it.currentMediaItemIndex == 1 } }
    }

    @Test
    fun signLanguageTrackReloadsTheItemFromItsVariantAtThePosition() {
        // vod-4 offers a sign-language video track, and choosing it reloads the item from
        // vod-4-tt.
        play("vod-4")
        waitFor { progress() > 1_000 && active!!.currentMediaItemTracks().videoTracks.any { it.roleFlags == C.ROLE_FLAG_SIGN } }
        // Pausing first keeps the recorded position fixed, so the reload must resume exactly where
        // playback was.
        manager.pause()
        waitFor { !player { it.isPlaying } }
        val at = progress()
        manager.preferredVideoTrack(active!!.currentMediaItemTracks().videoTracks.single { it.roleFlags == C.ROLE_FLAG_SIGN })
        waitFor { "/media/vod-4-tt/manifest.mpd" in server.requests() && player { it.playbackState } == Player.STATE_READY }
        assertEquals("vod-4-tt", active!!.currentMediaItem().svtId)
        assertTrue(active!!.currentMediaItem().manifestUrl!!.endsWith("/media/vod-4-tt/manifest.mpd"))
        assertEquals(at, player { it.currentPosition })
    }

    @Test
    fun chosenSubtitleTrackSendsItsCues() {
        // load is used here rather than play. resume below starts playback once the Swedish track
        // is chosen.
        manager.load(0, listOf(MediaTrack.OnDemand(svtId = "vod-1")))
        waitFor { active?.currentMediaItemTracks()?.hasTextTracks() == true }
        // Subtitles are switched off first, and the wait lasts until no text group is selected, so
        // choosing Swedish is a real change.
        manager.preferredTextLanguage(Track.SubtitleTrack.subtitleOff)
        waitFor { player { it.currentTracks.groups.none { group -> group.type == C.TRACK_TYPE_TEXT && group.isSelected } } }

        val swedish = active!!.currentMediaItemTracks().textTracks.single { it.languageCode == "sv" }
        manager.preferredTextLanguage(swedish)
        // The choice must show in the manager's state immediately, before any idling.
        assertEquals(swedish.id, active!!.currentMediaItemTracks().selectedTextTrack()?.id)
        manager.resume()
        waitFor { (manager.subtitleState.value as? SubtitleState.WithCues)?.subtitles?.cues?.isNotEmpty() == true }
        // single requires exactly one cue on screen.
        val cue = (manager.subtitleState.value as SubtitleState.WithCues).subtitles.cues.single()
        assertTrue(cue.text.toString().startsWith("Deltävling 1, del"))
    }

    @Test
    fun unknownIdEndsNotAvailableAndRetryTriesAgain() {
        play("no-such-id")
        // For an unknown id the error must be a NetworkError caused by NotAvailableException, with
        // playback left Paused.
        waitFor { active?.error != null }
        val error = active!!.error
        assertTrue(error is PlayerError.NetworkError)
        assertTrue(error!!.cause is NotAvailableException)
        assertEquals(Playback.Paused, active!!.playback)
        val asked = server.requests().count { it == "/video/no-such-id" }
        // More than one request for the id shows the lookup was retried before the error surfaced.
        assertTrue(asked > 1)

        manager.retry()
        // retry clears the error synchronously, and new requests for the id must follow.
        assertEquals(null, active!!.error)
        waitFor { server.requests().count { it == "/video/no-such-id" } > asked }
    }

    @Test
    fun liveItemNotStartedWaitsForItsStart() {
        play("live-1")
        waitFor { active?.playback is Playback.Pending }
        val start = (active!!.playback as Playback.Pending).startTime!!
        // live-1 starts more than 3_000_000 ms (50 minutes) from now. The state must be Pending
        // with that start time, not an error.
        assertTrue(start > System.currentTimeMillis() + 3_000_000)
        assertEquals(null, active!!.error)
        assertTrue(active!!.currentMediaItem().isMediaLive())
    }
}
