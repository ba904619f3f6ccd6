package se.norsazo.share.login.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import kotlinx.serialization.Serializable
import se.norsazo.share.login.core.serializer.DurationAsSecondsSinceEpochByLongParceler
import se.norsazo.share.login.core.serializer.DurationAsSecondsSinceEpochByLongSerializer
import kotlin.time.Duration

/**
 * One stored login: decoded from the JSON pushed from JavaScript and handed to partner apps in a
 * Parcel. lastUpdated is the time since the epoch, in whole seconds both as JSON and in a Parcel.
 */
@Parcelize
@TypeParceler<Duration, DurationAsSecondsSinceEpochByLongParceler>
@Serializable
data class LoginData(
    val unoId: String,
    val firstName: String,
    val lastName: String,
    val refreshToken: String,
    val email: String,
    val userName: String,
    @Serializable(DurationAsSecondsSinceEpochByLongSerializer::class)
    val lastUpdated: Duration,
) : Parcelable
