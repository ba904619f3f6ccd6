package se.norsazo.player.client

import java.util.concurrent.TimeUnit
import se.norsazo.player.common.model.tracks.MediaTrack.MediaMimeType
import se.norsazo.player.settings.ManifestType
import se.norsazo.player.settings.createManifestTypeFromString

/**
 * A null video, missing secondsToLiveRetry or zero all give the default; 30 seconds gives 30000.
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
    // Keeps only the priority entries of the track's manifest family, DASH or HLS.
    val mimePriorityList = if (currentTrackMimeType.isDash()) {
        priorityList.filterIsInstance<ManifestType.DashManifestType>().toSet()
    } else {
        priorityList.filterIsInstance<ManifestType.HlsManifestType>().toSet()
    }

    var reference = this.fromPriorityList(priorityList) ?: this.fromPriorityList(mimePriorityList)

    reference?.let {
        // A reference with a null format is kept; only a known, mismatching format triggers the
        // fallback search.
        if (it.format?.contains(currentTrackMimeType.type(), ignoreCase = true) == false) {
            // Takes the first reference whose format names the track type, or null if none does.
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
    return this.filter { videoReference ->
        priorityList.any { priority ->
            priority.manifestString == videoReference.format
        }
    }.reduceOrNull { previous, current ->
        if (
            priorityList.indexOf(createManifestTypeFromString(previous.format)) <=
            priorityList.indexOf(createManifestTypeFromString(current.format))) {
            // On equal priority the earlier reference wins, so list order breaks ties.
            previous
        } else {
            current
        }
    }
}
