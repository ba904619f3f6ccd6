package se.norsazo.player.service

import android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.settings.ManifestType
import se.norsazo.player.settings.createManifestTypeFromString

private const val AC_3 = "ac-3"
private const val AC3 = "ac3"
private const val EAC3 = "eac3"
private const val EC_3 = "ec-3"
private const val MP4A = "mp4a"
private const val AAC = "aac"
private const val HVC = "hvc"
private const val HEVC = "hevc"
private const val AV1 = "av01"
private const val AVC = "avc"
private const val H264 = "h264"

private val validVideoCodecNames = listOf(HVC, HEVC, AV1, AVC, H264)
private val validVideoCodecMimeTypes = mapOf(
    "video/hevc" to HVC,
    "video/avc" to AVC,
    "video/av01" to AV1,
)
private val validAudioCodecNames = listOf(AC_3, EC_3, AC3, EAC3, MP4A)
/**
 * DTS, AC-4 and TrueHD mime types are all grouped under "ac-3". JOC is grouped under "ec-3".
 */
private val validAudioCodecMimeTypes = mapOf(
    "audio/mp4" to MP4A,
    "audio/mp4a-latm" to MP4A,
    "audio/ac3" to AC_3,
    "audio/eac3" to EC_3,
    "audio/eac3-joc" to EC_3,
    "audio/vnd.dts" to AC_3,
    "audio/vnd.dts.hd;profile=lbr" to AC_3,
    "audio/vnd.dts.hd" to AC_3,
    "audio/vnd.dts.uhd;profile=p2" to AC_3,
    "audio/ac4" to AC_3,
    "audio/true-hd" to AC_3,
)

internal val safeCodecs = listOf(
    ValidCodec(CodecType.video, AVC),
    ValidCodec(CodecType.audio, MP4A),
)

// Hardware accelerated HEVC decoders that support the Main10 profile
@Throws(MediaCodecUtil.DecoderQueryException::class)
fun hevcMediaCodecsForDevice(): List<ValidCodec> =
    MediaCodecUtil.getDecoderInfos("video/hevc", false, false)
        .filter() {
            // Only hardware decoders that list Main10 are kept, and null capabilities count as no
            // support. The decoder name becomes the shortName.
            it.hardwareAccelerated &&
                it.capabilities?.profileLevels?.map { it.profile }?.any { it == HEVCProfileMain10 } ?: false
        }
        .map { ValidCodec(CodecType.video, it.name) }

internal fun validVideoCodec(codec: MediaCodecInfo): String? =
    validVideoCodecMimeTypes[codec.mimeType]
        ?: codec.name.split(".").firstOrNull {
            it in validVideoCodecNames
        }?.let { sanitizeName(it) }

internal fun validAudioCodec(codec: MediaCodecInfo): String? =
    validAudioCodecMimeTypes[codec.mimeType]
        ?: codec.name.split(".").firstOrNull {
            it in validAudioCodecNames
        }?.let { sanitizeName(it) }

// eac3 contains ac3, so it has to be checked first
fun sanitizeName(name: String): String = when {
    // Matching is a case-insensitive substring check, so "HEVC" also maps to "hvc". Names that
    // match nothing pass through unchanged.
    name.contains(HEVC, ignoreCase = true) -> HVC
    name.contains(H264, ignoreCase = true) -> AVC
    name.contains(EAC3, ignoreCase = true) -> EC_3
    name.contains(AC3, ignoreCase = true) -> AC_3
    else -> name
}

fun getManifestPriorityList(
    drmProtected: Boolean,
    isLiveNow: Boolean,
    hasVodReferences: Boolean,
    manifestPriorityLive: Set<ManifestType> = ManifestType.preferredLiveManifestPriorityList,
    manifestPriorityVod: Set<ManifestType> = ManifestType.preferredVodManifestPriorityList,
): Set<ManifestType> =
    when {
        // DRM overrides the other flags and leaves HLS as the only candidate.
        drmProtected -> setOf(ManifestType.HlsManifestType.HLS)
        // Without VOD references, the live priority applies even when not live now.
        isLiveNow || !hasVodReferences -> manifestPriorityLive
        else -> manifestPriorityVod
    }

private fun isLive2Vod(availableVideoFormats: List<String>) =
    availableVideoFormats.contains(ManifestType.DashManifestType.DASHHBBTV.manifestString) &&
        !availableVideoFormats.contains(ManifestType.DashManifestType.DASH_FULL.manifestString)

/**
 * Returns the first available MediaMimeType based on the priorityList.
 * returns HLS if no adaption set has a value in the priority list.
 */

fun mediaMimeType(
    drmProtected: Boolean,
    isLiveNow: Boolean,
    hasVodReferences: Boolean,
    availableVideoFormats: List<String>,
    liveManifestPriority: Set<ManifestType> = ManifestType.preferredLiveManifestPriorityList,
    vodManifestPriority: Set<ManifestType> = ManifestType.preferredVodManifestPriorityList,
): MediaTrack.MediaMimeType {

    val priorityList = getManifestPriorityList(drmProtected, isLiveNow, hasVodReferences, liveManifestPriority, vodManifestPriority)

    return getFromPriorityList(availableVideoFormats, priorityList)
}

private fun getFromPriorityList(availableFormats: List<String>?, priorityList: Set<ManifestType>): MediaTrack.MediaMimeType {
    // Formats outside the priority list are dropped, and the rest are ranked by position in the
    // set. Null input or an empty list yields HLS.
    val selectOne = availableFormats
        ?.filter { availableFormat ->
            if (priorityList.isNotEmpty()) {
                priorityList.any { it.manifestString == availableFormat }
            } else {
                false
            }
        }
        ?.minByOrNull { priorityList.indexOf(it.createManifestTypeFromString()) }
    // A match on the dash type in any case yields DASH. Anything else, including no selection,
    // yields HLS.
    return if (selectOne?.contains(MediaTrack.MediaMimeType.dash.type(), ignoreCase = true) == true)
        MediaTrack.MediaMimeType.dash
    else
        MediaTrack.MediaMimeType.hls
}

fun MediaCodecInfo?.toDiagnosticsInfo(): String = this?.run {
    "codecName: $name, codecMimeType: $mimeType"
} ?: ""
