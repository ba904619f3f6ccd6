/*
 * Encodes a Duration as a single long of whole seconds and decodes it back, using the same form as
 * the Parcel version.
 */
package se.norsazo.share.login.core.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object DurationAsSecondsSinceEpochByLongSerializer : KSerializer<Duration> {
  /**
   * A primitive long descriptor makes formats write a bare number rather than a structure.
   */
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("DurationAsEpochSerializer", PrimitiveKind.LONG)

  override fun deserialize(decoder: Decoder): Duration {
    return decoder.decodeLong().toDuration(DurationUnit.SECONDS)
  }

  override fun serialize(encoder: Encoder, value: Duration) {
    // Fractions of a second are dropped toward zero, so 2.5 s encodes as 2.
    encoder.encodeLong(value.inWholeSeconds)
  }
}
