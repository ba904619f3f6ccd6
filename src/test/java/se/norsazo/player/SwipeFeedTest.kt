/*
 * Drives SwipeViewModel the way a pager does, by calling onPageChanged, over ten short items
 * served by a local VideoApiServer. It checks which pooled player plays, pauses, rewinds or is
 * reused, and that PreloadManager fetches segments ahead of the playing index. setUp registers the
 * items, points both API URL properties at the server and creates the PreloadManager. feed takes
 * the view model from a ViewModelStore, initializes it with a player count, waits for every pooled
 * player's media session and only then sets the tracks. tearDown clears the store, which clears
 * the view model, and idles before closing the server.
 */
package se.norsazo.player

import android.os.Looper
import java.time.Duration
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.settings.ApiEnvironment
import se.norsazo.player.settings.DittoEnvironment
import se.norsazo.player.ui.viewmodel.SwipeViewModel
import se.norsazo.stubs.VideoApiServer

/** The short-form feed: a SwipeViewModel over stand-in video ids, as a pager drives it. */
@RunWith(RobolectricTestRunner::class)
class SwipeFeedTest {
    private val server = VideoApiServer(0)
    private val ids = (1..10).map { "short-$it" }
    private val context = RuntimeEnvironment.getApplication()
    private val store = ViewModelStore()
    private lateinit var preload: PreloadManager

    @Before
    fun setUp() {
        SilentAacDecoder.install()
        ids.forEach { server.add(VideoApiServer.Item(it, "Kortklipp", it, 3, false, false, null, false, false)) }
        System.setProperty(ApiEnvironment.URL_PROPERTY, server.baseUrl())
        System.setProperty(DittoEnvironment.URL_PROPERTY, server.dittoUrl())
        preload = PreloadManager.create("swipe-test", context)
    }

    @After
    fun tearDown() {
        store.clear()
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
        System.clearProperty(ApiEnvironment.URL_PROPERTY)
        System.clearProperty(DittoEnvironment.URL_PROPERTY)
    }

    /**
     * Indexes ids from 0, so pages(0..7) is short-1 through short-8.
     */
    private fun pages(range: IntRange) = ids.slice(range).map { MediaTrack.OnDemand(svtId = it) }

    /**
     * Reads the pooled player through setVideoView. Both this helper and items keep their initial
     * value if the lambda never runs, and items returns -1 in that case.
     */
    private fun playing(controller: SwipePlayerController): Boolean {
        var playing = false
        controller.setVideoView { playing = it.isPlaying }
        return playing
    }

    private fun items(controller: SwipePlayerController): Int {
        var items = -1
        controller.setVideoView { items = it.mediaItemCount }
        return items
    }

    /**
     * The !! fails the test when the page has no player in the pool.
     */
    private fun SwipeViewModel.at(page: Int) = playerPool.getPlayer(page)!!

    private fun feed(players: Int, tracks: IntRange): SwipeViewModel {
        // NewInstanceFactory creates the view model on first request and returns the same one from
        // the store after that.
        val model = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[SwipeViewModel::class.java]
        model.initialize(context, players, preload)
        waitFor { (0 until players).all { model.playerPool.getPlayer(it)?.player?.mediaSession != null } }
        model.setTracks(pages(tracks))
        return model
    }

    @Test
    fun swipingPlaysThePageRewindsTheOneLeftAndReusesPlayersFarBehind() {
        val model = feed(5, 0..7)
        val first = model.at(0)
        model.onPageChanged(0)
        waitFor { playing(first) && first.progressState.value.progressMillis() > 300 }
        assertEquals("short-1", first.playerState.value.currentMedia?.svtId)

        model.onPageChanged(1)
        val second = model.at(1)
        waitFor { playing(second) && !playing(first) }
        assertEquals("short-2", second.playerState.value.currentMedia?.svtId)
        // A forward swipe away from page 0 pauses its player, rewinds it to 0 and leaves it with
        // no media items.
        assertEquals(Playback.Paused, (first.playerState.value as PlayerState.Active).playback)
        assertEquals(0L, first.progressState.value.progressMillis())
        assertEquals(0, items(first))

        // Page 3 is three ahead of page 0: the player of page 0 is released and serves page 5.
        model.onPageChanged(2)
        model.onPageChanged(3)
        assertNull(model.playerPool.getPlayer(0))
        assertSame(first, model.at(5))
        assertEquals("short-6", first.playerState.value.currentMedia?.svtId)
        model.onPageChanged(4)
        model.onPageChanged(5)
        waitFor { playing(first) }
        // With five players and page 5 current, pages 3 to 7 hold players, two behind and two
        // ahead.
        assertEquals(listOf(3, 4, 5, 6, 7), (0..7).filter { model.playerPool.getPlayer(it) != null })

        // A jump back is no swipe from the next page: page 5 is not rewound, only paused.
        model.onPageChanged(3)
        assertEquals(Playback.Paused, (first.playerState.value as PlayerState.Active).playback)
        val third = model.at(3)
        waitFor { playing(third) && !playing(first) }
        // The jumped-away player keeps its one item, unlike the swiped-away player earlier, which
        // was emptied.
        assertEquals(1, items(first))
    }

    @Test
    fun pagesAheadOfThePlayingOneArePreloadedAcrossTrackBatches() {
        // The first batch is short-1 to short-4, with index 2 (short-3) playing. The expected URLs
        // show the second batch following on as indices 4 to 9, so the three pages after index 2
        // are short-4, short-5 and short-6.
        preload.setTracks(pages(0..3))
        preload.setPlayingIndex(2)
        preload.setTracks(pages(4..9))
        val ahead = listOf("short-4", "short-5", "short-6").map { "/media/$it/seg1.m4s" }
        waitFor { server.requests().containsAll(ahead) }
        // The extra 500 ms gives any further preloads time to start before the checks that pages
        // beyond the window, and the playing page, were never fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val requested = server.requests()
        assertTrue(requested.none { it.contains("/short-8/") || it.contains("/short-9/") || it.contains("/short-10/") })
        assertFalse(requested.any { it.contains("/short-3/") })
    }
}
