/*
 * Exercises PlayerState.Active and the free functions that rewrite its queue: construction checks,
 * queue navigation, the started and error flags, track selection, media id replacement and
 * thumbnail updates. Every test builds a fresh two-item queue through active(): an on-demand item
 * with text and audio tracks, then a channel with none. Each assertion can then check both the
 * changed current item and that the other item is still the same instance. Robolectric is needed
 * because the thumbnail test creates a real Bitmap.
 */
package se.norsazo.player.common.model.state

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Thumbnail
import se.norsazo.player.common.model.tracks.Track

@RunWith(RobolectricTestRunner::class)
class PlayerStateTest {
    private val sv = Track.AudioTrack("a1", 1, "sv", "Svenska")
    private val ad = Track.AudioTrack("a2", 512, "sv-x-ad", "Syntolkat")
    private val off = Track.SubtitleTrack.subtitleOff
    private val svText = Track.SubtitleTrack("t1", "sv", 1, "Svenska")
    private val tracks = AvailableTracks(textTracks = listOf(off, svText), audioTracks = listOf(sv, ad))
    private val first = MediaTrack.OnDemand("first", tracks = tracks)
    private val second = MediaTrack.Channel("second")

    /**
     * Builds an Active state over the fixed queue. The index defaults to the on-demand item. The
     * error defaults to null, so hasError is false unless a test passes one.
     */
    private fun active(index: Int = 0, playback: Playback = Playback.Playing, error: PlayerError? = null) =
        PlayerState.Active(playback, listOf(first, second), index, VideoDimension(0, 0), error = error)

    @Test
    fun activeRejectsAnEmptyQueueOrAnIndexOutsideIt() {
        // Each lambda runs inside runCatching, so a thrown IllegalArgumentException is captured
        // instead of failing the test. An empty queue, and indices 2 and -1 on a two-item queue,
        // all fall outside 0 until size.
        for (build in listOf(
            { PlayerState.Active(Playback.Playing, emptyList(), 0, VideoDimension(0, 0)) },
            { active(index = 2) },
            { active(index = -1) },
        )) {
            assertTrue(runCatching(build).exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun queueNavigationEndsInNoMedia() {
        val atFirst = active(0)
        assertFalse(atFirst.hasPrevious())
        // At index 0 there is no previous item, and previousMediaItem returns a no-media
        // placeholder rather than throwing.
        assertTrue(atFirst.previousMediaItem().noMedia())
        assertTrue(atFirst.hasNext())
        val atLast = active(1)
        assertFalse(atLast.hasNext())
        assertSame(first, atLast.previousMediaItem())
        assertTrue(atLast.hasCurrentItem())
        // Initial has no queue, so these navigation queries on it answer false.
        assertFalse(PlayerState.Initial.hasCurrentItem())
        assertFalse(PlayerState.Initial.hasNext())
    }

    @Test
    fun startedAndErrorFollowPlaybackAndRecoverability() {
        // Pending counts as not started while Paused counts as started, so hasStarted depends on
        // the kind of playback, not on whether media is moving.
        assertFalse(active(playback = Playback.Pending(null)).hasStarted())
        assertTrue(active(playback = Playback.Paused).hasStarted())
        assertFalse(PlayerState.Initial.hasStarted())
        // A recoverable error leaves hasError false; only the default, non-recoverable
        // GeneralError sets it.
        assertFalse(active(error = PlayerError.GeneralError(isRecoverable = true)).hasError)
        assertTrue(active(error = PlayerError.GeneralError()).hasError)
        assertTrue(active().isPlaying)
        assertFalse(active(playback = Playback.Paused).isPlaying)
    }

    @Test
    fun trackSelectionChangesOnlyTheCurrentItem() {
        val state = active()
        val withAd = activeAudioTrack(state, ad)
        // At index 0 the selection lands on the first item. The flags follow the audio list order,
        // sv then ad, and the channel at queue[1] is kept as the same object.
        assertEquals(listOf(false, true), withAd.currentMediaItemTracks().audioTracks.map { it.isSelected })
        assertSame(second, withAd.queue[1])
        // Full equality: a copy that differs in isSelected matches nothing
        val none = activeAudioTrack(state, ad.copy(isSelected = true))
        assertTrue(none.currentMediaItemTracks().audioTracks.none { it.isSelected })

        // Text is matched by id, so a selected copy still selects its stored track
        val text = activeTextTrack(state, svText.copy(isSelected = true))
        assertEquals(listOf(false, true), text.currentMediaItemTracks().textTracks.map { it.isSelected })
        val subtitlesOff = activeTextTrack(text, off.id)
        assertTrue(subtitlesOff.currentMediaItemTracks().isSubtitleOff())

        // At index 1 the channel, which had no tracks, receives them, while the on-demand item
        // stays the same instance.
        val onChannel = updateTracksForItem(active(1), tracks)
        assertEquals(tracks, onChannel.currentMediaItem().tracks)
        assertSame(first, onChannel.queue[0])
    }

    @Test
    fun videoSelectionSharesTheChosenFormats() {
        val format = Track.VideoTrack.VideoFormat("f", 0, 1280, 720, 50f, 1f, 3_000_000, "video/avc", "avc1")
        val main = Track.VideoTrack("v1", 1)
        val sign = Track.VideoTrack("v2", 256, videoFormatList = listOf(format))
        val state = updateTracksForItem(active(), tracks.copy(videoTracks = listOf(main, sign)))

        val videos = activeVideoTrack(state, sign).currentMediaItemTracks().videoTracks
        assertEquals(listOf(false, true), videos.map { it.isSelected })
        // Every video track ends up with the chosen track's format list, including main, which
        // started with none.
        assertTrue(videos.all { it.videoFormatList == listOf(format) })
    }

    @Test
    fun mediaIdIsReplacedOnlyWhenGiven() {
        assertEquals("renamed", updateCurrentMediaTrackId(active(), "renamed").currentMediaItem().svtId)
        // A null id returns a state equal to the input; data class equality compares the whole
        // queue, so nothing else may change.
        assertEquals(active(), updateCurrentMediaTrackId(active(), null))
        // Only the current item, at index 1, is renamed.
        assertEquals(listOf("first", "renamed"), updateCurrentMediaTrackId(active(1), "renamed").queue.map { it.svtId })
    }

    @Test
    fun thumbnailBitmapCoversTheWholeImage() {
        val bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
        // With no existing thumbnail, a new one is made with zero columns and rows and the
        // bitmap's own size of 320 by 180, holding the bitmap itself.
        val fresh = (updateFirst(null, bitmap).currentMediaItem() as MediaTrack.OnDemand).thumbnail!!
        assertEquals(listOf(0, 0, 320, 180), listOf(fresh.columns, fresh.rows, fresh.thumbnailWidth, fresh.thumbnailHeight))
        assertSame(bitmap, fresh.data())

        val sprite = Thumbnail("https://sprite", 5, 4, 90, 160, 1000)
        val reset = (updateFirst(sprite, bitmap).currentMediaItem() as MediaTrack.OnDemand).thumbnail!!
        // An existing thumbnail keeps its other fields, but its grid is zeroed and its size is
        // replaced by the bitmap's: 320 wide and 180 high.
        assertEquals(sprite.copy(columns = 0, rows = 0, thumbnailHeight = 180, thumbnailWidth = 320, bitmap = bitmap), reset)

        val channel = active(1)
        // With the channel current, the call returns an equal state, and the on-demand item is not
        // given the bitmap.
        assertEquals(channel, channel.updateThumbnailForMediaTrackId(bitmap))
        assertNull((channel.queue[0] as MediaTrack.OnDemand).thumbnail)
    }

    /**
     * Puts a copy of the first item, with the given thumbnail, in a one-item queue so that the
     * update always targets it.
     */
    private fun updateFirst(thumbnail: Thumbnail?, bitmap: Bitmap) =
        PlayerState.Active(Playback.Playing, listOf(first.copy(thumbnail = thumbnail)), 0, VideoDimension(0, 0))
            .updateThumbnailForMediaTrackId(bitmap)
}
