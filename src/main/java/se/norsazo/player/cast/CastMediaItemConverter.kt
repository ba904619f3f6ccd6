/*
 * Converts media items in both directions between Media3 and Google Cast for a Cast player.
 * Outgoing, toMediaQueueItem builds a Cast MediaInfo with a content id, stream type, content type,
 * artwork and a customData JSON object. That object carries cast settings, playback flags, track
 * preferences and a nested mediaItem object. Incoming, toMediaItem copies the Cast metadata fields
 * back into Media3 metadata and reads the media id and MIME type from that nested object. The
 * mutable properties are read each time an item is converted, so changing them affects only items
 * converted afterwards.
 */
package se.norsazo.player.cast

import android.net.Uri
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.common.images.WebImage
import org.json.JSONException
import org.json.JSONObject
import se.norsazo.player.common.model.state.AudioPreference
import se.norsazo.player.common.model.state.TextPreference
import se.norsazo.player.common.model.state.VideoPreference
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.util.audioRoleToKind
import se.norsazo.player.common.util.toLanguageCode
import se.norsazo.player.common.util.videoRoleToKind
import se.norsazo.player.settings.PlayerManagerSettings
import com.google.android.gms.cast.MediaMetadata as CastMediaMetadata

@UnstableApi
internal class CastMediaItemConverter(
    private val sessionId: String?,
    playerManagerSettings: PlayerManagerSettings,
) : MediaItemConverter {

    /**
     * The preferences start from the accessibility parameters and are public vars, so callers can
     * change them before the next conversion.
     */
    var preferredText: TextPreference = playerManagerSettings.accessibilityParameters.preferredText
    var preferredAudio: AudioPreference = playerManagerSettings.accessibilityParameters.preferredAudio
    var preferredVideo: VideoPreference = playerManagerSettings.accessibilityParameters.preferredVideo

    private val clientId = playerManagerSettings.analyticsSettings?.clientId
    private val castSettings = playerManagerSettings.castSettings

    /**
     * These defaults are replaced in init for autoplay, useLowBandwidth and region.
     * compatibilityMode stays false unless a caller sets it.
     */
    var autoplay = false
    var compatibilityMode = false
    var useLowBandwidth = false
    var helixAnalyticsToken = playerManagerSettings.analyticsSettings?.helixAnalyticsToken
    var region: String? = null

    /**
     * Kotlin runs init after the property initializers declared above it, so these assignments
     * override the defaults.
     */
    init {
        autoplay = playerManagerSettings.playbackParameters.autoPlay
        useLowBandwidth = playerManagerSettings.playbackParameters.forceLowestBitrate
        region = playerManagerSettings.playbackParameters.region
    }

    /**
     * getMediaItemJson writes these keys and getMediaItem reads them, so renaming one side breaks
     * the round trip.
     */
    val KEY_MEDIA_ITEM = "mediaItem"
    val KEY_MEDIA_ID = "mediaId"
    val KEY_URI = "uri"
    val KEY_MIME_TYPE = "mimeType"

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        val media = mediaQueueItem.media

        // Throws if the queue item carries no MediaInfo, so the conversion fails at once instead
        // of later.
        Assertions.checkNotNull(media)
        val builder = MediaMetadata.Builder()

        val mediaMetadata = media!!.metadata
        // Each field is copied only when its key is present, so absent Cast fields stay unset in
        // the Media3 metadata.
        if (mediaMetadata != null) {
            if (mediaMetadata.containsKey(CastMediaMetadata.KEY_TITLE)) {
                builder.setTitle(mediaMetadata.getString(CastMediaMetadata.KEY_TITLE))
            }
            if (mediaMetadata.containsKey(CastMediaMetadata.KEY_SUBTITLE)) {
                builder.setSubtitle(mediaMetadata.getString(CastMediaMetadata.KEY_SUBTITLE))
            }
            if (mediaMetadata.containsKey(CastMediaMetadata.KEY_ARTIST)) {
                builder.setArtist(mediaMetadata.getString(CastMediaMetadata.KEY_ARTIST))
            }
            if (mediaMetadata.containsKey(CastMediaMetadata.KEY_ALBUM_ARTIST)) {
                builder.setAlbumArtist(mediaMetadata.getString(CastMediaMetadata.KEY_ALBUM_ARTIST))
            }
            if (mediaMetadata.containsKey(CastMediaMetadata.KEY_ALBUM_TITLE)) {
                builder.setAlbumTitle(mediaMetadata.getString(CastMediaMetadata.KEY_ALBUM_TITLE))
            }
            // Only the first image becomes the artwork. getMetadata writes at most one image, so a
            // round trip keeps it.
            if (mediaMetadata.images.isNotEmpty()) {
                builder.setArtworkUri(mediaMetadata.images[0].url)
            }
            if (mediaMetadata.containsKey(CastMediaMetadata.KEY_COMPOSER)) {
                builder.setComposer(mediaMetadata.getString(CastMediaMetadata.KEY_COMPOSER))
            }
            if (mediaMetadata.containsKey(CastMediaMetadata.KEY_DISC_NUMBER)) {
                builder.setDiscNumber(mediaMetadata.getInt(CastMediaMetadata.KEY_DISC_NUMBER))
            }
            if (mediaMetadata.containsKey(CastMediaMetadata.KEY_TRACK_NUMBER)) {
                builder.setTrackNumber(mediaMetadata.getInt(CastMediaMetadata.KEY_TRACK_NUMBER))
            }
        }

        return getMediaItem(media.customData, builder.build())
    }

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        // Requires a localConfiguration whose tag is a MediaTrack. Without one, this line throws
        // before any Cast object is built.
        val track = mediaItem.localConfiguration!!.tag as MediaTrack
        // An empty mediaId falls back to the URI text, so the receiver always gets a content id.
        val contentId = mediaItem.mediaId.ifEmpty { mediaItem.localConfiguration!!.uri.toString() }
        val mediaInfo = MediaInfo.Builder(contentId)
            .setStreamType(if (track.isChannel()) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(mediaItem.localConfiguration!!.mimeType ?: "videos/mp4")
            .setMetadata(getMetadata(mediaItem))
            .setCustomData(getCustomData(track, mediaItem))
            .build()
        // Queue-level autoplay is fixed to true. The autoplay property reaches the receiver only
        // as autoplayNextInQueue in customData.
        return MediaQueueItem.Builder(mediaInfo)
            .setAutoplay(true)
            .build()
    }

    /**
     * Only the artwork goes into Cast metadata here. The title travels inside the customData
     * mediaItem object instead.
     */
    private fun getMetadata(mediaItem: MediaItem): CastMediaMetadata {
        val metadata = CastMediaMetadata()
        mediaItem.mediaMetadata.artworkUri?.let { artworkUri ->
            metadata.addImage(
                WebImage(
                    Uri.parse(
                        artworkUri.toString(),
                    ),
                ),
            )
        }
        return metadata
    }

    /**
     * If any JSONException occurs, for example a mediaItem object without mediaId, the partly
     * filled builder is dropped. The returned item then has only the metadata.
     */
    private fun getMediaItem(customData: JSONObject?, mediaMetadata: MediaMetadata): MediaItem {
        try {
            val mediaItemBuilder = MediaItem.Builder()
            if (customData != null && customData.has(KEY_MEDIA_ITEM)) {
                val mediaItemJson = customData.getJSONObject(KEY_MEDIA_ITEM)
                mediaItemBuilder.setMediaId(mediaItemJson.getString(KEY_MEDIA_ID))
                if (mediaItemJson.has(KEY_MIME_TYPE)) {
                    mediaItemBuilder.setMimeType(mediaItemJson.getString(KEY_MIME_TYPE))
                }
            }
            mediaItemBuilder.setMediaMetadata(mediaMetadata)
            return mediaItemBuilder.build()
        } catch (e: JSONException) {
            return MediaItem.Builder()
                .setMediaMetadata(mediaMetadata)
                .build()
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so unset settings, session id or tokens
     * are left out rather than sent as null. svt_level1 is "kanaler" for channels and "program"
     * otherwise.
     */
    private fun getCustomData(track: MediaTrack, mediaItem: MediaItem): JSONObject =
        JSONObject().apply {
            try {
                put("svt_domain", castSettings?.svtDomain)
                put("svt_level1", if (track.isChannel()) "kanaler" else "program")
                put("client", castSettings?.client)
                put("subsite", castSettings?.subSite)
                put("launchDevice", "android")
                put("launchAppName", castSettings?.launchAppName)
                put("useLowBandwidth", useLowBandwidth)
                put("chromecast_sender_session_id", sessionId)
                put("chromecast_sender_client_id", clientId)
                put("helixAnalyticsToken", helixAnalyticsToken)
                put("audioTrackPreference", getAudioTrackJson(preferredAudio))
                put("videoTrackPreference", getVideoTrack(preferredVideo))
                put("textTrackPreference", getTextTrackJson(preferredText))
                put("autoplayNextInQueue", autoplay)
                put("useManifestCompatibilityMode", compatibilityMode)
                put("region", region)
                put(KEY_MEDIA_ITEM, getMediaItemJson(mediaItem))
            } catch (e: JSONException) {
                // The checked JSONException becomes unchecked, so a failed build aborts
                // toMediaQueueItem rather than sending partial data.
                throw RuntimeException(e)
            }
        }

    /**
     * Only the kind mapped from the role flag is sent for video. No language is sent.
     */
    private fun getVideoTrack(preferredVideo: VideoPreference): JSONObject {
        return JSONObject().apply {
            put("kind", videoRoleToKind(preferredVideo.roleFlag))
        }
    }

    /**
     * The language is passed through toLanguageCode, so the receiver gets the normalized form used
     * elsewhere in the player.
     */
    private fun getTextTrackJson(preferredText: TextPreference): JSONObject {
        return JSONObject().apply {
            put("closedCaption", preferredText.isClosedCaption)
            put("language", preferredText.languageCode.toLanguageCode())
        }
    }

    private fun getAudioTrackJson(preferredAudio: AudioPreference) =
        JSONObject().apply {
            put("kind", audioRoleToKind(preferredAudio))
            put("language", preferredAudio.languageCode.toLanguageCode())
        }

    /**
     * The mediaId is always written, even when empty. A null title or MIME type drops that key,
     * which is why getMediaItem checks for the MIME type before reading it.
     */
    private fun getMediaItemJson(mediaItem: MediaItem): JSONObject {

        Assertions.checkNotNull(mediaItem.localConfiguration)
        return JSONObject()
            .put(KEY_MEDIA_ID, mediaItem.mediaId)
            .put(CastMediaMetadata.KEY_TITLE, mediaItem.mediaMetadata.title)
            .put(KEY_URI, mediaItem.localConfiguration!!.uri.toString())
            .put(KEY_MIME_TYPE, mediaItem.localConfiguration!!.mimeType)
    }
}
