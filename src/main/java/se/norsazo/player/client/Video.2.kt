package se.norsazo.player.client

import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import se.norsazo.player.common.model.tracks.MMSStatistics
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.common.util.debug
import se.norsazo.player.common.util.getJsonSerializer
import se.norsazo.player.settings.ManifestType

@Serializable
data class Video(
    val svtId: String?,
    val live: Boolean?,
    val liveStartTimeUTC: Long?,
    val liveStatus: String?,
    val secondsToLiveRetry: Long?,
    val programVersionId: String?,
    val contentDuration: Long?,
    val programTitle: String?,
    val episodeTitle: String?,
    val simulcast: Boolean?,
    val hasVodReferences: Boolean?,
    val variants: Variants?,
    val videoReferences: List<VideoReference>?,
    val thumbnailMap: ThumbnailMap?,
    val rights: Rights?,
    val mmsStatistics: MmsStatistics?,
    val mergeableVariants: Boolean?,
) {
    var manifestUrl: String? = null

    fun toMmsStatistics(): MMSStatistics? = mmsStatistics?.let {
        // A null flag counts as not simulcast.
        val isSimulcast = simulcast == true
        MMSStatistics(
            it.assetId,
            // Simulcasts report a fixed duration of one day in seconds
            if (isSimulcast) 24 * 60 * 60L else contentDuration,
            if (isSimulcast) null else it.programTitle,
            if (isSimulcast) null else it.episodeTitle,
            liveStartTimeUTC,
        )
    }

    companion object {
        fun fromJsonString(toString: String): Video? =
            try {
                // The nullable serializer lets a JSON null decode to null, and any parse failure
                // also returns null instead of throwing.
                getJsonSerializer().decodeFromString(serializer().nullable, toString)
            } catch (exception: Exception) {
                debug("Failed to parse response: $exception")
                null
            }
    }

    /**
     * Falls back to the plain references when the variant is absent or has no match.
     */
    fun signInterpretedReference(mimeType: MediaTrack.MediaMimeType, manifestPriority: Set<ManifestType>): VideoReference? =
        variants?.signInterpreted?.getVariant(mimeType, manifestPriority) ?: videoReferences?.getVariant(mimeType, manifestPriority)

    fun audioDescribedReference(mimeType: MediaTrack.MediaMimeType, manifestPriority: Set<ManifestType>): VideoReference? =
        variants?.audioDescribed?.getVariant(mimeType, manifestPriority) ?: videoReferences?.getVariant(mimeType, manifestPriority)

    fun manifestUrlOrFallback(): String? = manifestUrl ?: videoReferences?.firstOrNull()?.url

    fun alternateTracks(): List<Track> = buildList {
        variants?.default?.let { add(Track.VideoTrack(it.id?.svtId, 1, label = "Original", isVariant = true)) }
        variants?.signInterpreted?.let {
            add(Track.VideoTrack(it.id?.svtId, 256, label = "Teckenspr\u00e5kstolkat", isVariant = true))
        }
        variants?.audioDescribed?.let {
            add(Track.AudioTrack(it.id?.svtId, 512, "sv-x-ad", "Syntolkat", isVariant = true))
        }
    }
    /**
     * With a start time present, exactly one of these two checks is true; without one, both are
     * false.
     */
    fun isNotStartedLive() = liveStartTimeUTC != null && videoReferences.isNullOrEmpty()
    fun hasStartedLive() = liveStartTimeUTC != null && !videoReferences.isNullOrEmpty()

    /**
     * A missing start time yields 0 rather than null.
     */
    fun liveStartTimeUtcMs() = TimeUnit.SECONDS.toMillis(liveStartTimeUTC ?: 0L)
    /**
     * Start time is in seconds, so it is converted before adding a ten minute grace period; a
     * start of 1000 s gives a deadline of 1,600,000 ms. A missing start time is never past
     * deadline.
     */
    fun isPastDeadline() = liveStartTimeUTC != null &&
        System.currentTimeMillis() > TimeUnit.SECONDS.toMillis(liveStartTimeUTC) +
        TimeUnit.MINUTES.toMillis(10)
}
