/*
 * Models playback failures as a sealed set of error variants that share a code, message, cause,
 * recoverability flag and display flag, so a `when` over them can be exhaustive. Each variant
 * defaults to code 0 and not recoverable. Only MediaCodecError defaults to hidden; the others
 * default to shown. NetworkError and MediaCodecError have no default cause, so callers must pass
 * one, even if it is null. The shared helpers build log strings from these fields.
 */
package se.norsazo.player.common.model.state

import androidx.media3.common.PlaybackException
import se.norsazo.player.common.model.tracks.MediaTrack

/**
 * An error condition that occurred during playback.
 *
 * @property code Error code for this error.
 * @property message Human readable description of this error.
 * @property cause Optional underlying exception that caused this error.
 * @property isRecoverable A flag indicating whether this error is considered recoverable.
 * @property shouldDisplayError A flag indicating whether this error should be displayed.
 *
 */
sealed interface PlayerError {
    val code: Int
    val message: String?
    val cause: Throwable?
    val isRecoverable: Boolean
    val shouldDisplayError: Boolean

    data class GeneralError(
        override val code: Int = 0,
        override val message: String? = null,
        override val cause: Throwable? = null,
        override val isRecoverable: Boolean = false,
        override val shouldDisplayError: Boolean = true,
    ) : PlayerError
    data class GeoBlockError(
        override val code: Int = 0,
        override val message: String? = null,
        override val cause: Throwable? = null,
        override val isRecoverable: Boolean = false,
        override val shouldDisplayError: Boolean = true,
    ) : PlayerError

    /**
     * Besides the shared fields, this variant records the mime type that failed, and that value
     * has no default.
     */
    data class MediaTypeError(
        override val code: Int = 0,
        override val message: String? = null,
        override val cause: Throwable? = null,
        override val isRecoverable: Boolean = false,
        override val shouldDisplayError: Boolean = true,
        val failedMimeType: MediaTrack.MediaMimeType,
    ) : PlayerError

    /**
     * This is a plain class rather than a data class, so equality is by identity and it has no
     * generated copy or field-listing toString.
     */
    class NetworkError(
        override val code: Int = 0,
        override val message: String? = null,
        override val cause: Throwable?,
        override val isRecoverable: Boolean = false,
        override val shouldDisplayError: Boolean = true,
    ) : PlayerError {

        // 2001 is the code used for a missing internet connection
        fun isNoInternetError(): Boolean =
            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
    }

    data class MediaCodecError(
        override val code: Int = 0,
        override val message: String? = null,
        override val cause: Throwable?,
        override val isRecoverable: Boolean = false,
        override val shouldDisplayError: Boolean = false,
    ) : PlayerError {

        /**
         * Replaces the generated data-class toString so the text spans several lines and leaves
         * out cause.
         */
        override fun toString(): String {
            return "MediaCodecError(code=$code" +
                "\nmessage=$message" +
                "\nisRecoverable=$isRecoverable" +
                "\nshouldDisplayError=$shouldDisplayError)"
        }

        companion object {

            /**
             * This does not use any instance, so callers can build the diagnostic text before
             * creating an error; null arguments print as "null" through string templates.
             */
            fun getDiagnosticInfo(
                error: Throwable?,
                diagnosticsInfo: String?,
                failingCodec: String?,
                failingProfile: String?,
                svtId: String,
                internalProfileBlacklist: String,
                isRecoverable: Boolean,
            ): String {
                return "Exception = $error" +
                    "\nDiagnosticsInformation = $diagnosticsInfo" +
                    "\n DeviceProfileBlacklist = $internalProfileBlacklist" +
                    "\n FailingCodec = $failingCodec" +
                    "\n FailingProfile = $failingProfile" +
                    "\n svtId = $svtId" +
                    "\nisRecoverable = $isRecoverable"
            }
        }
    }

    fun basicErrorMessage(): String = "message = $message, code = $code, isRecoverable = $isRecoverable"
    /**
     * With a cause, an IOException whose message is "timeout" gives "class = IOException,
     * causeMessage = timeout, " followed by the basic message; without a cause, the result is just
     * the basic message.
     */
    fun fullErrorMessage(): String = cause?.let { "class = ${it::class.java.simpleName}, causeMessage = ${it.message}, ${basicErrorMessage()}" } ?: basicErrorMessage()

    /**
     * These three checks only look at the runtime variant and ignore the field values.
     */
    val isGeoBlocked: Boolean get() = this is GeoBlockError
    val isMediaTypeError: Boolean get() = this is MediaTypeError
    val isGeneralError: Boolean get() = this is GeneralError
    /**
     * Kotlin allows a function and a property to share this name; the function simply returns the
     * property.
     */
    fun shouldDisplayError(): Boolean = shouldDisplayError
}
