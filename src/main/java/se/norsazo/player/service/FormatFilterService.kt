/*
 * Works out which decoders and codecs this device can use, which video tracks survive a profile
 * blacklist, and whether to load a DASH or HLS manifest. FormatFilterService reads the platform
 * decoder list once, when it is built. It maps each decoder to a short codec name through
 * validVideoCodec, validAudioCodec and sanitizeName, and keeps the results as video and audio
 * sets. The two blacklists and the compatibility flag are mutable state read by later queries.
 * setSupportedAudioFormats must run before getSupportedAudioForLive, or that list has no
 * device-reported AC-3 entry. The top-level functions choose a manifest type by walking a priority
 * set.
 */
package se.norsazo.player.service

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodecList
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import se.norsazo.player.common.model.tracks.Track
import android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.settings.ManifestType
import se.norsazo.player.settings.createManifestTypeFromString

class FormatFilterService(
    private val blacklistCodecs: MutableSet<String> = mutableSetOf(),
    private val profileCodecBlacklist: MutableSet<String> = mutableSetOf(),
) {
    /**
     * This is declared before videoCodecs and audioCodecs because property initializers run in
     * declaration order, and both builders read this list.
     */
    private val mediaCodecInfo: List<MediaCodecInfo> = mediaCodecInfos()

    private val videoCodecs: MutableSet<ValidCodec> = getVideoCodecs()
    private val audioCodecs: MutableSet<ValidCodec> = getAudioCodecs()

    private var compatibilityMode = false

    fun getSupportedCodecs(): List<ValidCodec> {
        // Video entries come first, then audio, then safeCodecs, so distinctBy below keeps a
        // decoder-derived entry over the safe entry that has the same shortName.
        val validCodecs = videoCodecs + audioCodecs + safeCodecs

        // Compatibility mode returns only the safe AVC and MP4A pair and ignores the codec
        // blacklist.
        return if (compatibilityMode) {
            safeCodecs
        } else {
            // The blacklist is matched against the decoder name, not the short name. The stable
            // sort by enum name puts audio before video.
            validCodecs
                .filter { blacklistCodecs.contains(it.codecName).not() }
                .distinctBy { it.shortName }
                .sortedBy { it.type.name }
        }
    }

    private fun getVideoCodecs(): MutableSet<ValidCodec> {
        val validVideoCodecs = mutableSetOf<ValidCodec>()
        val videoCodecInfo = mediaCodecInfo.filter { MimeTypes.isVideo(it.mimeType) }

        videoCodecInfo.forEach { codecInfo ->

            // Hard coded HEVC exception according to Android MediaCodecInfo.CodecProfileLevel
            if (codecInfo.mimeType == MimeTypes.VIDEO_H265 && codecInfo.hardwareAccelerated) {
                val isSupported = codecInfo.capabilities?.profileLevels
                    ?.map { it.profile }
                    ?.contains(HEVCProfileMain10) ?: false
                if (isSupported) {
                    validVideoCodec(codecInfo)?.let {
                        validVideoCodecs.add(ValidCodec(CodecType.video, it, codecInfo.name, true))
                    }
                }
            }
            if (codecInfo.mimeType != MimeTypes.VIDEO_H265) {
                validVideoCodec(codecInfo)?.let {
                    validVideoCodecs.add(ValidCodec(CodecType.video, it, codecInfo.name, true))
                }
            }
        }
        return validVideoCodecs
    }

    private fun getAudioCodecs(): MutableSet<ValidCodec> {
        val validAudioCodecs = mutableSetOf<ValidCodec>()
        val audioCodecInfo = mediaCodecInfo.filter { MimeTypes.isAudio(it.mimeType) }

        audioCodecInfo.forEach { codecInfo ->
            validAudioCodec(codecInfo)?.let {
                validAudioCodecs.add(ValidCodec(CodecType.audio, it, codecInfo.name))
            }
        }
        return validAudioCodecs
    }

    /**
     * Filter out any video formats that should not be selected.
     *
     * Only filter video formats if there is at least one format that is not in the blacklist.
     */
    fun getSupportedVideoFormats(mediaTrackGroup: TrackGroup, tracks: IntArray): IntArray {
        val validFormats = mutableListOf<Int>()
        // Each given index is kept unless its codecs string equals a blacklisted profile, ignoring
        // case.
        for (i in tracks) {
            val format = mediaTrackGroup.getFormat(i)

            // check if this format contains any blacklisted codecs
            if (isBlacklistedProfile(format.codecs)) continue

            validFormats.add(i)
        }
        if (validFormats.isNotEmpty()) {
            return validFormats.toIntArray()
        } else {
            // When every given track is blacklisted, the whole group is scanned instead. For
            // example, tracks [0,1] both blacklisted in a group of length 3 with index 2 allowed
            // gives [2], an index that was not in the input.
            val supportedVideoFormats = supportedVideoFormats(mediaTrackGroup)
            // Just in case there was something wrong we want to return the original tracks if it is empty
            return if (supportedVideoFormats.isNotEmpty()) supportedVideoFormats.toIntArray() else tracks
        }
    }

    private fun supportedVideoFormats(mediaTrackGroup: TrackGroup): List<Int> {
        val validFormats = mutableListOf<Int>()
        for (i in 0 until mediaTrackGroup.length) {
            val format = mediaTrackGroup.getFormat(i)

            // check if this format contains any blacklisted codecs
            if (isBlacklistedProfile(format.codecs)) continue

            validFormats.add(i)
        }
        return validFormats
    }

    private fun mediaCodecInfos(): List<MediaCodecInfo> {
        // Only decoders are kept, and only the first supported type of each is queried.
        // getDecoderInfos returns every decoder for that MIME type, so platform codecs that share
        // a first type produce repeated entries.
        return MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filterNot { it.isEncoder }
            .filter { it.supportedTypes.isNotEmpty() }
            .flatMap { MediaCodecUtil.getDecoderInfos(it.supportedTypes.first(), false, false) }
    }

    private fun isBlacklistedProfile(codecs: String?): Boolean {
        // This is a whole-string match, not a prefix match. A null codecs string never matches a
        // stored entry.
        return profileCodecBlacklist.any { it.equals(codecs, ignoreCase = true) }
    }

    /**
     * Blacklist a specific codec. i.e vp03.
     */
    fun addBlacklistedCodec(codec: String) {
        blacklistCodecs.add(codec)
    }

    /**
     * Blacklist a specific video format. i.e dvh1.05.01
     */
    fun addFormatBlacklistedCodec(codec: String) {
        profileCodecBlacklist.add(codec)
    }

    /**
     * Check if there are any video formats left that are not blacklisted.
     */
    fun hasProfilesLeft(selectedVideoTrack: Track.VideoTrack?): Boolean {
        // A null track, or one with no formats, counts as having nothing left.
        val formats = selectedVideoTrack?.videoFormatList ?: return false

        return formats.any { !isBlacklistedProfile(it.codecs) }
    }

    fun shouldEnableCompatibilityMode(selectedVideoTrack: Track.VideoTrack?, mimeType: String?): Boolean {
        // This is true only for H.265 content whose selected track has every profile blacklisted,
        // including the null-track case.
        return !hasProfilesLeft(selectedVideoTrack) && mimeType == MimeTypes.VIDEO_H265
    }

    fun getProfileBlacklistedCodecsDiagnostics(): String {
        // Entries are joined with the default ", " separator, in the set's iteration order.
        return profileCodecBlacklist.joinToString { it }
    }

    fun setSupportedAudioFormats(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices: Array<AudioDeviceInfo> = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (device in devices) {
            if (device.encodings.contains(AudioFormat.ENCODING_AC3)) {
                // One entry is added per matching output device. The addedByDevice flag is what
                // getSupportedAudioForLive filters on.
                audioCodecs.add(ValidCodec(CodecType.audio, AC_3, addedByDevice = true))
            }
            if (device.encodings.contains(AudioFormat.ENCODING_E_AC3)) {
                audioCodecs.add(ValidCodec(CodecType.audio, EC_3, addedByDevice = true))
            }
        }
        // A plain AC-3 entry is always added, so getSupportedCodecs reports ac-3 after this call
        // even when no device lists AC-3.
        audioCodecs.add(ValidCodec(CodecType.audio, AC_3))
    }

    fun getSupportedAudioForLive(): List<ValidCodec> {
        // distinctBy leaves at most one device AC-3 entry, however many outputs report it. The
        // result is [ac-3, aac] or just [aac].
        val safeAC3 = audioCodecs
            .filter { it.shortName == AC_3 && it.addedByDevice }
            .distinctBy { it.shortName }
            .toMutableList()

        val safeAAC = ValidCodec(CodecType.audio, AAC)
        safeAC3.add(safeAAC)

        // Compatibility mode narrows live audio to AAC alone.
        return if (compatibilityMode) listOf(safeAAC) else safeAC3
    }

    fun compatibilityMode(enable: Boolean) {
        compatibilityMode = enable
    }
}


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
/**
 * A MIME-type lookup is tried before the decoder-name fallback in validVideoCodec.
 */
private val validVideoCodecMimeTypes = mapOf(
    "video/hevc" to HVC,
    "video/avc" to AVC,
    "video/av01" to AV1,
)
private val validAudioCodecNames = listOf(AC_3, EC_3, AC3, EAC3, MP4A)
/**
 * Several MIME types here, including DTS, AC-4 and TrueHD, map to the AC_3 short name.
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

/**
 * This list is the entire output of getSupportedCodecs in compatibility mode, and a fallback entry
 * otherwise.
 */
internal val safeCodecs = listOf(
    ValidCodec(CodecType.video, AVC),
    ValidCodec(CodecType.audio, MP4A),
)

// Hardware accelerated HEVC decoders that support the Main10 profile
@Throws(MediaCodecUtil.DecoderQueryException::class)
fun hevcMediaCodecsForDevice(): List<ValidCodec> =
    MediaCodecUtil.getDecoderInfos("video/hevc", false, false)
        .filter() {
            // Uses the same hardware and Main10 test as the HEVC branch of getVideoCodecs.
            it.hardwareAccelerated &&
                it.capabilities?.profileLevels?.map { it.profile }?.any { it == HEVCProfileMain10 } ?: false
        }
        .map { ValidCodec(CodecType.video, it.name) }

/**
 * If the MIME type is not in the map, the decoder name is split on dots and the first segment
 * exactly in validVideoCodecNames is sanitized. For example, segment "hevc" becomes "hvc" and
 * "h264" becomes "avc".
 */
internal fun validVideoCodec(codec: MediaCodecInfo): String? =
    validVideoCodecMimeTypes[codec.mimeType]
        ?: codec.name.split(".").firstOrNull {
            it in validVideoCodecNames
        }?.let { sanitizeName(it) }

/**
 * Same fallback for audio. A name segment "eac3" becomes "ec-3" and "ac3" becomes "ac-3", while
 * "mp4a" passes unchanged.
 */
internal fun validAudioCodec(codec: MediaCodecInfo): String? =
    validAudioCodecMimeTypes[codec.mimeType]
        ?: codec.name.split(".").firstOrNull {
            it in validAudioCodecNames
        }?.let { sanitizeName(it) }

// eac3 contains ac3, so it has to be checked first
fun sanitizeName(name: String): String = when {
    // Matching uses contains, ignoring case, so any name holding "hevc" maps to "hvc". Names such
    // as "av01" fall through unchanged.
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
        // DRM takes precedence over the live and VOD flags and restricts the choice to HLS.
        drmProtected -> setOf(ManifestType.HlsManifestType.HLS)
        // Content without VOD references uses the live priority even when it is not live now.
        isLiveNow || !hasVodReferences -> manifestPriorityLive
        else -> manifestPriorityVod
    }

/**
 * True when the DASH HbbTV manifest is listed and the full DASH manifest is not.
 */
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

    // The priority set is chosen from the DRM and live flags, and then the available formats are
    // ranked against it.
    val priorityList = getManifestPriorityList(drmProtected, isLiveNow, hasVodReferences, liveManifestPriority, vodManifestPriority)

    return getFromPriorityList(availableVideoFormats, priorityList)
}

private fun getFromPriorityList(availableFormats: List<String>?, priorityList: Set<ManifestType>): MediaTrack.MediaMimeType {
    // Formats with no matching manifestString are dropped, and the survivor with the lowest index
    // in the priority set is chosen. An empty priority set or a null format list leaves nothing to
    // choose.
    val selectOne = availableFormats
        ?.filter { availableFormat ->
            if (priorityList.isNotEmpty()) {
                priorityList.any { it.manifestString == availableFormat }
            } else {
                false
            }
        }
        ?.minByOrNull { priorityList.indexOf(createManifestTypeFromString(it)) }
    // The result is DASH only if the chosen string contains the dash type name, ignoring case. Any
    // other pick, including none, gives HLS.
    return if (selectOne?.contains(MediaTrack.MediaMimeType.dash.type(), ignoreCase = true) == true)
        MediaTrack.MediaMimeType.dash
    else
        MediaTrack.MediaMimeType.hls
}

/**
 * A null receiver yields an empty string rather than a description.
 */
fun MediaCodecInfo?.toDiagnosticsInfo(): String = this?.run {
    "codecName: $name, codecMimeType: $mimeType"
} ?: ""
