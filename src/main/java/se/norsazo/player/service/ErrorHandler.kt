/*
 * Maps a Media3 PlaybackException to a PlayerError by branching on the exception's cause. Each
 * handler returns a copy of the active state with a new playback mode and error, and only that
 * error is returned. Some branches also have side effects: codec failures add codecs to
 * formatFilterService's blacklist, parse failures may flip the current item's mime type between
 * DASH and HLS, and a WebVTT mapping failure turns subtitles off. The resulting message is logged,
 * or an empty string if there is none.
 */
package se.norsazo.player.service

import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
import androidx.media3.common.PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.hls.SampleQueueMappingException
import androidx.media3.exoplayer.video.MediaCodecVideoDecoderException
import se.norsazo.player.client.NetworkErrorException
import se.norsazo.player.client.NotAvailableException
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerError
import se.norsazo.player.common.model.state.PlayerError.GeneralError
import se.norsazo.player.common.model.state.PlayerError.GeoBlockError
import se.norsazo.player.common.model.state.PlayerError.MediaCodecError
import se.norsazo.player.common.model.state.PlayerError.MediaTypeError
import se.norsazo.player.common.model.state.PlayerError.NetworkError
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.PlayerState.Active
import se.norsazo.player.common.model.state.activeTextTrack
import se.norsazo.player.common.model.tracks.MediaTrack.MediaMimeType
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.logging.PlayerLogger

class ErrorHandler(private val formatFilterService: FormatFilterService,
                   private val logger: PlayerLogger?) {

    fun getPlayerError(playerState: Active,
                       error: PlaybackException): PlayerError? {

        // Falling behind the live window yields null before any handler or logging runs.
        if (error.errorCode == ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return null
        }

        // Causes are checked by class in order. NotAvailableException and NetworkErrorException
        // share one handler, and any other cause, including null, goes to handleGeneralError.
        val newState: PlayerState? = when (error.cause) {
            is MediaCodecVideoDecoderException -> handleVideoCodecError(playerState, error.cause as MediaCodecVideoDecoderException, error)
            is SampleQueueMappingException -> handleSampleQueueMappingError(playerState, error.cause as SampleQueueMappingException)
            is ParserException -> handleParseException(playerState, error)
            is InvalidResponseCodeException -> handleInvalidResponseCodeError(playerState, error, error.cause as InvalidResponseCodeException)
            is NotAvailableException, is NetworkErrorException -> handleNetworkError(playerState, error)
            else -> handleGeneralError(playerState, error)
        }

        logger?.logError(newState?.error?.message ?: "")

        // Branches that return the state unchanged (a response code other than 403, or a mapping
        // error without text/vtt) yield whatever error the state already held, which may be null.
        return newState?.error
    }

    /**
     * A retry happens only when the state already holds a MediaTypeError whose isRecoverable is
     * false. That makes it the second failure in a row.
     */
    fun handleParseException(playerState: Active, error: PlaybackException): PlayerState {
        val mimeType = playerState.currentMediaItem().mimeType
        var retry = false
        // On a repeated non-recoverable media type error, switch between DASH and HLS and retry
        if (playerState.error is MediaTypeError && !(playerState.error as MediaTypeError).isRecoverable) {
            // Example: a failing DASH item is switched to HLS. Any type that is not DASH becomes
            // DASH. mimeType was read earlier, so the error records the type that failed.
            playerState.currentMediaItem().mimeType = if (mimeType.isDash()) MediaMimeType.hls else MediaMimeType.dash
            retry = true
        }
        val mediaTypeError = MediaTypeError(error.errorCode, error.message, error.cause, retry, !retry, mimeType)
        // Retrying resumes playback with the switched type; otherwise the player pauses.
        return playerState.copy(playback = if (retry) Playback.Playing else Playback.Paused, error = mediaTypeError)
    }

    fun handleVideoCodecError(playerState: Active, cause: MediaCodecVideoDecoderException, error: PlaybackException): Active {
        var blackListedCodec: String? = null
        // Only ExoPlaybackException carries rendererFormat. Its codecs string is blacklisted and
        // also passed into the diagnostics.
        if (error is ExoPlaybackException) {
            val format = error.rendererFormat
            val formatCodecs = format?.codecs
            if (formatCodecs != null) {
                blackListedCodec = formatCodecs
                formatFilterService.addFormatBlacklistedCodec(formatCodecs)
            }
        }

        val selectedVideoTrack = playerState.currentMediaItemTracks().selectedVideoTrack()

        // Starts from hasProfilesLeft. The compatibility check below can only force this to true,
        // never to false.
        var enableCodecProfile = formatFilterService.hasProfilesLeft(selectedVideoTrack)
        val codecMimeType = cause.codecInfo?.mimeType

        if(formatFilterService.shouldEnableCompatibilityMode(selectedVideoTrack, codecMimeType)){
            enableCodecProfile = true
        }

        // Null when the exception has no codecInfo.
        val secondaryDiagnostics = cause.codecInfo?.toDiagnosticsInfo()
        val diagnosticInfo = MediaCodecError.getDiagnosticInfo(cause, cause.diagnosticInfo, secondaryDiagnostics, blackListedCodec, playerState.currentMediaItem().svtId, formatFilterService.getProfileBlacklistedCodecsDiagnostics(), enableCodecProfile)
        // Unlike the other handlers, the message here is the built diagnostics string, not
        // error.message. A true enableCodecProfile sets retry and sets playback to Playing.
        val mediaCodecError = MediaCodecError(error.errorCode, diagnosticInfo, error.cause, enableCodecProfile, !enableCodecProfile)
        return playerState.copy(playback = if (enableCodecProfile) Playback.Playing else Playback.Paused, error = mediaCodecError)
    }

    fun handleGeneralError(playerState: Active, error: PlaybackException): PlayerState {
        // A connection failure with an unrecognised cause is still reported as a NetworkError.
        // Everything else becomes a GeneralError. Both pause playback.
        return if (error.errorCode == ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            val networkError = NetworkError(error.errorCode, error.message, error.cause)
            playerState.copy(playback = Playback.Paused, error = networkError)
        } else {
            val generalError = GeneralError(error.errorCode, error.message, error.cause)
            playerState.copy(playback = Playback.Paused, error = generalError)
        }
    }

    fun handleNetworkError(playerState: Active, error: PlaybackException): PlayerState {
        val networkError = NetworkError(error.errorCode, error.message, error.cause)
        return playerState.copy(playback = Playback.Paused, error = networkError)
    }

    fun handleInvalidResponseCodeError(playerState: Active, error: PlaybackException, cause: InvalidResponseCodeException): PlayerState {
        // Only HTTP 403 becomes a GeoBlockError with playback paused. Any other status leaves the
        // state untouched.
        return when (cause.responseCode) {
            403 -> {
                val geoBlockError = GeoBlockError(error.errorCode, error.message, error.cause)
                playerState.copy(playback = Playback.Paused, error = geoBlockError)
            }
            else -> playerState

        }
    }

    fun handleSampleQueueMappingError(state: Active, cause: SampleQueueMappingException): Active {
        // A failing WebVTT track turns subtitles off
        if (cause.message?.contains("text/vtt") == true) {
            return activeTextTrack(state, Track.SubtitleTrack.subtitleOff.id)
        }
        return state
    }
}
