/*
 * Decodes a video metadata response and derives the playback references, selectable tracks and
 * live timing the player needs from it. fromJsonString turns JSON into a Video and returns null
 * instead of throwing. The reference lookups try a variant's own references before the top-level
 * list, both through getFromPriorityList. That function narrows the manifest priority set to the
 * DASH or HLS types matching the track's mime type. manifestUrl is the only mutable state; nothing
 * here assigns it, and manifestUrlOrFallback uses the first reference URL while it is null.
 */
package se.norsazo.player.client

import java.util.concurrent.TimeUnit
import se.norsazo.player.common.model.tracks.MediaTrack.MediaMimeType
import se.norsazo.player.settings.ManifestType
import se.norsazo.player.settings.createManifestTypeFromString
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MMSStatistics
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.common.util.debug
import se.norsazo.player.common.util.getJsonSerializer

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

    /**
     * Returns null when the response carried no statistics; for simulcasts the program and episode
     * titles are also dropped.
     */
    fun toMmsStatistics(): MMSStatistics? = mmsStatistics?.let {
        val isSimulcast = simulcast == true
        MMSStatistics(
            it.assetId,
            // Simulcasts report a fixed duration of one day in seconds
            if (isSimulcast) MMSStatistics.SimulcastDuration else contentDuration,
            if (isSimulcast) null else it.programTitle,
            if (isSimulcast) null else it.episodeTitle,
            liveStartTimeUTC,
        )
    }

    companion object {
        fun fromJsonString(json: String): Video? =
            try {
                // Decoding with a nullable serializer lets a JSON null yield null; any decoding
                // exception is logged and also mapped to null.
                getJsonSerializer().decodeFromString(serializer().nullable, json)
            } catch (exception: Exception) {
                debug("Failed to parse response: $exception")
                null
            }
    }

    /**
     * Falls back to the top-level references both when the sign-interpreted variant is absent and
     * when it has no reference matching the mime type and priorities.
     */
    fun signInterpretedReference(mimeType: MediaTrack.MediaMimeType, manifestPriority: Set<ManifestType>): VideoReference? =
        variants?.signInterpreted?.getVariant(mimeType, manifestPriority) ?: videoReferences?.getVariant(mimeType, manifestPriority)

    /**
     * Same fallback as signInterpretedReference, here for the audio-described variant.
     */
    fun audioDescribedReference(mimeType: MediaTrack.MediaMimeType, manifestPriority: Set<ManifestType>): VideoReference? =
        variants?.audioDescribed?.getVariant(mimeType, manifestPriority) ?: videoReferences?.getVariant(mimeType, manifestPriority)

    fun manifestUrlOrFallback(): String? = manifestUrl ?: videoReferences?.firstOrNull()?.url

    fun alternateTracks(): List<Track> = buildList {
        // Tracks are added in the order default, sign-interpreted, audio-described, one per
        // present variant, so the list holds zero to three entries.
        variants?.default?.let { add(Track.VideoTrack(it.id?.svtId, AvailableTracks.ROLE_FLAG_MAIN, label = "Original", isAlternateTrack = true)) }
        variants?.signInterpreted?.let {
            add(Track.VideoTrack(it.id?.svtId, AvailableTracks.ROLE_FLAG_SIGN, label = "Teckenspr\u00e5kstolkat", isAlternateTrack = true))
        }
        variants?.audioDescribed?.let {
            add(Track.AudioTrack(it.id?.svtId, AvailableTracks.ROLE_FLAG_DESCRIBES_VIDEO, "sv-x-ad", "Syntolkat", isAlternateTrack = true))
        }
    }
    /**
     * A scheduled live event with no references yet counts as not started; with liveStartTimeUTC
     * null both helpers return false.
     */
    fun isNotStartedLive() = liveStartTimeUTC != null && videoReferences.isNullOrEmpty()
    fun hasStartedLive() = liveStartTimeUTC != null && !videoReferences.isNullOrEmpty()

    /**
     * liveStartTimeUTC is in seconds, so 90 becomes 90000 ms, and a missing value gives 0.
     */
    fun liveStartTimeUtcMs() = TimeUnit.SECONDS.toMillis(liveStartTimeUTC ?: 0L)
    /**
     * True once now exceeds start plus ten minutes: a start of 1000 s gives a deadline of 1600000
     * ms.
     */
    fun isPastDeadline() = liveStartTimeUTC != null &&
        System.currentTimeMillis() > TimeUnit.SECONDS.toMillis(liveStartTimeUTC) +
        TimeUnit.MINUTES.toMillis(10)
}


/**
 * A null video, a missing retry value or a zero value all use the default retry delay; otherwise
 * seconds become milliseconds, so 30 gives 30000.
 */
fun Video?.retryMillis(): Long {
    return this?.secondsToLiveRetry?.let {
        if (it == 0L) {
            MediaVariantsNotPresentException.defaultRetryMillis
        } else TimeUnit.SECONDS.toMillis(it)
    } ?: MediaVariantsNotPresentException.defaultRetryMillis
}

fun Variant.getVariant(currentTrackMimeType: MediaMimeType, priorityList: Set<ManifestType>) =
    videoReferences?.getFromPriorityList(priorityList, currentTrackMimeType)

fun List<VideoReference>.getVariant(currentTrackMimeType: MediaMimeType, priorityList: Set<ManifestType>) =
    getFromPriorityList(priorityList, currentTrackMimeType)

fun List<VideoReference>.getFromPriorityList(
    priorityList: Set<ManifestType>,
    currentTrackMimeType: MediaMimeType
): VideoReference? {
    // Keeps only manifest types of the same family as the track, DASH or HLS, preserving the set's
    // iteration order.
    val mimePriorityList = if (currentTrackMimeType.isDash()) {
        priorityList.filterIsInstance<ManifestType.DashManifestType>().toSet()
    } else {
        priorityList.filterIsInstance<ManifestType.HlsManifestType>().toSet()
    }

    // Falls back to the full priority set when no reference matches a same-family type.
    var reference = this.fromPriorityList(mimePriorityList) ?: this.fromPriorityList(priorityList)

    reference?.let {
        // A chosen reference whose format lacks the mime type's name is replaced by the first
        // reference that has it, which may be null; a null format keeps the choice because the
        // comparison yields null, not false.
        if (it.format?.contains(currentTrackMimeType.type(), ignoreCase = true) == false) {
            reference = this.find { videoReference ->
                videoReference.format?.contains(currentTrackMimeType.type(), ignoreCase = true) == true
            }
        }
    }

    return reference
}

/**
 * Returns the reference whose format appears earliest in [priorityList], or null if none match.
 */
private fun List<VideoReference>.fromPriorityList(priorityList: Set<ManifestType>): VideoReference? {
    // Because of <=, ties keep the earlier list element; with priorities [A, B] and formats [B,
    // A], comparing index 1 with 0 picks A.
    return this.filter { videoReference ->
        priorityList.any { priority ->
            priority.manifestString == videoReference.format
        }
    }.reduceOrNull { previous, current ->
        if (
            priorityList.indexOf(createManifestTypeFromString(previous.format)) <=
            priorityList.indexOf(createManifestTypeFromString(current.format))) {
            previous
        } else {
            current
        }
    }
}
