/*
 * Writes a Duration into an Android Parcel as one long of whole seconds, and reads it back.
 */
package se.norsazo.share.login.core.serializer

import android.os.Parcel
import kotlinx.parcelize.Parceler
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object DurationAsSecondsSinceEpochByLongParceler : Parceler<Duration> {
  override fun create(parcel: Parcel) = parcel.readLong().toDuration(DurationUnit.SECONDS)
  override fun Duration.write(parcel: Parcel, flags: Int) {
    // Sub-second parts are truncated, so 1.9 s comes back as 1 s.
    parcel.writeLong(inWholeSeconds)
  }
}
