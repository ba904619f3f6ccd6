/*
 * Models the current playable item as a sealed interface with three cases: Channel, OnDemand and
 * NoMedia. All three share ids, titles, a mutable duration, MIME type, statistics and manifest
 * URL. The interface's predicates test the case with safe casts, so the wrong case yields false
 * instead of throwing. MediaMimeType wraps a raw MIME string and maps it to a short dash or hls
 * label. The top-level extensions build that wrapper from a string and classify alternate tracks.
 */
package se.norsazo.player.common.model.tracks

import java.util.concurrent.TimeUnit

/**
 * Only a case-insensitive match of the HLS MIME string gives hls; every other string, including
 * the DASH one, falls back to dash.
 */
internal fun String.toMediaMimeType() = when {
    equals("application/x-mpegURL", ignoreCase = true) -> MediaTrack.MediaMimeType.hls
    else -> MediaTrack.MediaMimeType.dash
}

/**
 * True only for an AudioTrack flagged as alternate whose preferred audio is audio-described; other
 * track types give null, which the comparison turns into false.
 */
public fun Track.isAudioDescribedAlternateTrack(): Boolean =
    (this as? Track.AudioTrack)?.let { it.isAlternateTrack && it.toPreferredAudio().isAudioDescribed() } == true

/**
 * The same pattern for video: an alternate VideoTrack whose preferred video is sign-interpreted.
 */
public fun Track.isSignInterpretedAlternateTrack(): Boolean =
    (this as? Track.VideoTrack)?.let { it.isAlternateTrack && it.toPreferredVideo().isSignInterpreted } == true

sealed interface MediaTrack {
    val svtId: String
    val title: String
    val subtitle: String?
    val imageUri: String?
    var durationSeconds: Long?
    var mimeType: MediaMimeType
    var mmsStatistics: MMSStatistics?
    var manifestUrl: String?
    val tracks: AvailableTracks

    fun noMedia() = this is NoMedia

    fun isChannel() = this is Channel

    /**
     * A non-Channel casts to null, so the elvis returns false.
     */
    fun isSimulcast() = (this as? Channel)?.simulcast ?: false

    fun isOnDemand() = this is OnDemand

    fun isMediaLive() = (this as? OnDemand)?.isLive ?: false

    /**
     * A null duration counts as zero; for example, 90 seconds gives 90000.
     */
    fun durationMilliseconds(): Long = TimeUnit.SECONDS.toMillis(durationSeconds ?: 0)

    fun hasManifestUrl(): Boolean = manifestUrl != null

    data class Channel(
        override val svtId: String,
        override val title: String = "",
        override val subtitle: String? = null,
        override val imageUri: String? = null,
        override var durationSeconds: Long? = 0,
        override var mimeType: MediaMimeType = MediaMimeType.dash,
        override var mmsStatistics: MMSStatistics? = null,
        override var manifestUrl: String? = null,
        override val tracks: AvailableTracks = AvailableTracks.notLoaded,
        var simulcast: Boolean = false,
    ) : MediaTrack

    data class OnDemand(
        override val svtId: String,
        override val title: String = "",
        override val subtitle: String? = null,
        override val imageUri: String? = null,
        override var mimeType: MediaMimeType = MediaMimeType.dash,
        override var durationSeconds: Long? = 0,
        override var mmsStatistics: MMSStatistics? = null,
        override var manifestUrl: String? = null,
        override val tracks: AvailableTracks = AvailableTracks.notLoaded,
        var thumbnail: Thumbnail? = null,
        var isLive: Boolean = false,
        var titleSvtId: String? = null
    ) : MediaTrack

    /**
     * This is a plain class rather than a data class, so equality is by identity; noMedia() checks
     * the type instead.
     */
    class NoMedia(
        override val svtId: String = "",
        override val title: String = "",
        override val subtitle: Nothing? = null,
        override val imageUri: Nothing? = null,
        override var mimeType: MediaMimeType = MediaMimeType.dash,
        override var mmsStatistics: MMSStatistics? = null,
        override var manifestUrl: String? = null,
        override var durationSeconds: Long? = 0,
        override val tracks: AvailableTracks = AvailableTracks.notLoaded
    ) : MediaTrack

    class MediaMimeType(private val mimeType: String) {
        /**
         * Any MIME string other than the DASH one, even an unrecognised one, reports the hls
         * label.
         */
        fun type() = if (isDash()) DashType else HlsType

        fun isDash() = mimeType == DashMimeType

        fun isHls() = mimeType == HlsMimeType

        override fun toString() = mimeType

        companion object {

            private const val DashMimeType = "application/dash+xml"

            private const val HlsMimeType = "application/x-mpegURL"

            private const val DashType = "dash"

            private const val HlsType = "hls"

            val dash = MediaMimeType(DashMimeType)

            val hls = MediaMimeType(HlsMimeType)
        }
    }

    companion object {
        /**
         * A shared instance of the empty case.
         */
        val noMedia = NoMedia()
    }
}
