/*
 * Registers an AAC decoder with Robolectric's codec list and codec shadow, so Media3 can find a
 * decoder for AAC audio. install first lists codec info under NAME that advertises AAC-LC
 * decoding, then tells ShadowMediaCodec how the codec with that same name turns input into output.
 * The shared NAME is what ties the listed codec to its behaviour.
 */
package se.norsazo.player

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The host's AAC decoder (Robolectric's device has none): every AAC frame it is given decodes to
 * 1024 frames of 16-bit silence. The stand-in video API serves silent AAC, so nothing is lost.
 */
object SilentAacDecoder {
    private const val NAME = "host.aac.silence.decoder"
    /**
     * 1024 × 2 = 2048 bytes, that is 1024 samples of 2 bytes each. This size is used for both the
     * input and the output buffers.
     */
    private const val FRAME_BYTES = 1024 * 2

    fun install() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_AAC) }
        // Only the LC profile is advertised in the codec's capabilities.
        val lc = CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setProfileLevels(arrayOf(lc)).build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES) { input, output ->
            // The empty buffer that ends the stream decodes to nothing.
            if (input.hasRemaining()) {
                // Moving the position to the limit marks the whole input as consumed. The output
                // is always a zero-filled 2048-byte block, whatever the input size.
                input.position(input.limit())
                output.put(ByteArray(FRAME_BYTES))
            }
        })
    }
}
