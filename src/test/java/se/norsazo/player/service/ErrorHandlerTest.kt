/*
 * Tests ErrorHandler, built with a FormatFilterService and a null second argument, against a
 * one-item Active state. getPlayerError maps a PlaybackException to a PlayerError, or to null, by
 * its cause and error code. handleParseException switches the manifest type across two consecutive
 * failures. handleSampleQueueMappingError turns subtitles off when the failing sample type is
 * WebVTT. Robolectric backs the Uri and media3 exception classes.
 */
package se.norsazo.player.service

import android.net.Uri
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.hls.SampleQueueMappingException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.norsazo.player.client.NotAvailableException
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerError
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.VideoDimension
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track

@RunWith(RobolectricTestRunner::class)
class ErrorHandlerTest {
    private val handler = ErrorHandler(FormatFilterService(), null)
    private val state = PlayerState.Active(Playback.Playing, listOf(MediaTrack.OnDemand("a")), 0, VideoDimension(0, 0))

    private fun failure(cause: Throwable?, code: Int = PlaybackException.ERROR_CODE_UNSPECIFIED) =
        PlaybackException("failed", cause, code)

    /**
     * Builds an HTTP failure that carries only a status code, with empty headers and body and an
     * empty Uri in its DataSpec.
     */
    private fun http(code: Int) = InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec(Uri.EMPTY), ByteArray(0))

    @Test
    fun causesMapToPlayerErrors() {
        // 403 becomes a geo-block error, while 404 on the next line gives null, so not every HTTP
        // code is reported.
        assertTrue(handler.getPlayerError(state, failure(http(403))) is PlayerError.GeoBlockError)
        assertNull(handler.getPlayerError(state, failure(http(404))))
        // The error code is checked as well as the cause. A plain RuntimeException with the
        // network-connection code counts as a network error, while the same cause with the
        // unspecified code is a general error.
        assertTrue(handler.getPlayerError(state, failure(NotAvailableException())) is PlayerError.NetworkError)
        val connection = failure(RuntimeException(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        assertTrue(handler.getPlayerError(state, connection) is PlayerError.NetworkError)
        assertTrue(handler.getPlayerError(state, failure(RuntimeException())) is PlayerError.GeneralError)
        // Falling behind the live window, with no cause, yields no player error.
        assertNull(handler.getPlayerError(state, failure(null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)))
    }

    @Test
    fun repeatedParseErrorSwitchesManifestTypeAndRetries() {
        val parse = failure(ParserException.createForMalformedManifest("bad", null))
        // The first parse failure pauses playback, stores a non-recoverable error and moves the
        // current item to DASH.
        val first = handler.handleParseException(state, parse) as PlayerState.Active
        assertEquals(Playback.Paused, first.playback)
        assertFalse(first.error!!.isRecoverable)
        assertTrue(first.currentMediaItem().mimeType.isDash())

        // Feeding the result back in treats the failure as a repeat: playback resumes on HLS, and
        // the error records DASH as the type that failed.
        val second = handler.handleParseException(first, parse) as PlayerState.Active
        assertEquals(Playback.Playing, second.playback)
        assertTrue(second.currentMediaItem().mimeType.isHls())
        assertTrue((second.error as PlayerError.MediaTypeError).failedMimeType.isDash())
    }

    @Test
    fun failingWebVttTurnsSubtitlesOff() {
        val swedish = Track.SubtitleTrack("sv", "sv", 128, "Svenska", isSelected = true)
        val tracks = AvailableTracks(textTracks = listOf(Track.SubtitleTrack.subtitleOff, swedish))
        val withText = state.copy(queue = listOf(MediaTrack.OnDemand("a", tracks = tracks)))

        // A text/vtt mapping failure selects the off entry. Any other sample type returns the
        // input state unchanged, as the same instance.
        val off = handler.handleSampleQueueMappingError(withText, SampleQueueMappingException("text/vtt"))
        assertEquals(Track.SubtitleTrack.subtitleOff.id, off.currentMediaItemTracks().selectedTextTrack()?.id)
        assertSame(withText, handler.handleSampleQueueMappingError(withText, SampleQueueMappingException("audio/mp4a-latm")))
    }
}
