/*
 * Resolves a playable manifest Uri for a video id. The video is fetched or reused, rejected if it
 * is a live event that has not started, and a reference variant is chosen from the
 * sign-interpretation and audio-description preferences plus a manifest priority set; its resolve
 * location is then looked up and query parameters are appended. fetchMergedManifest instead builds
 * a Ditto URL carrying up to three resolved manifest URLs and the supported codecs, falling back
 * to fetchResolvedUri when the video lacks VOD references or no environment is set. Both paths
 * store the final URL in video.manifestUrl before invoking onVideoLoaded.
 */
package se.norsazo.player.service

import android.net.Uri
import java.io.IOException
import se.norsazo.player.client.ApiClient
import se.norsazo.player.client.MediaVariantsNotPresentException
import se.norsazo.player.client.NotAvailableException
import se.norsazo.player.client.Video
import se.norsazo.player.client.VideoReference
import se.norsazo.player.client.getVariant
import se.norsazo.player.common.model.state.CurrentItemSettings
import se.norsazo.player.common.util.debug
import se.norsazo.player.settings.DittoEnvironment
import se.norsazo.player.settings.ManifestType

class VideoReferenceService(
    private val deviceName: String,
    private val client: ApiClient,
    private val manifestPriorityVod: Set<ManifestType>,
    private val manifestPriorityLive: Set<ManifestType>,
    private val formatFilterService: FormatFilterService,
    private val dittoEnvironment: DittoEnvironment? = null,
    private val onVideoLoaded: ((svtId: String, video: Video) -> Unit)? = null,
) {
    /**
     * Turns a not-yet-started live event into MediaVariantsNotPresentException, but only after
     * handing the video to onVideoLoaded so observers still receive it; a null video passes
     * through.
     */
    private fun retryIfNotStartedYet(svtId: String, video: Video?) {
        if (video != null && video.isNotStartedLive()) {
            onVideoLoaded?.invoke(svtId, video)
            throw MediaVariantsNotPresentException(video)
        }
    }

    @Throws(IOException::class)
    fun fetchResolvedUri(
        svtId: String,
        currentItemSettings: CurrentItemSettings,
        fetchedVideo: Video? = null,
    ): Uri {
        // A prefetched video skips the network call; a null from the client becomes
        // NotAvailableException.
        val video = fetchedVideo ?: client.getVideo(svtId) ?: throw NotAvailableException()
        retryIfNotStartedYet(svtId, video)

        // The priority set is picked from the DRM, live and VOD-reference flags, each null flag
        // counting as false.
        val videoVariant = getVariantBasedOnSettingsPreferences(
            currentItemSettings,
            video,
            manifestPriorityList = getManifestPriorityList(
                video.rights?.drmCopyProtection == true,
                video.live == true,
                video.hasVodReferences == true,
                manifestPriorityLive,
                manifestPriorityVod,
            ),
        )

        // With no chosen variant a null resolve is passed; if no location comes back the variant's
        // own url is used, and when that is null too addParameters returns Uri.EMPTY.
        val location = client.getMediaLocation(videoVariant?.resolve)
        val uri = if (location == null) {
            addParameters(currentItemSettings, video, videoVariant?.url)
                .also { video.manifestUrl = it.toString() }
        } else {
            addParameters(currentItemSettings, video, location.location)
                .also { video.manifestUrl = it.toString() }
        }

        // Runs after manifestUrl is assigned, so the callback sees the final URL.
        onVideoLoaded?.invoke(svtId, video)
        return uri
    }

    private fun addParameters(
        currentItemSettings: CurrentItemSettings,
        video: Video,
        location: String?,
    ): Uri {
        // Live streams get an "audio" parameter from joinToString's default ", " separator, so
        // short names "a" and "b" give "a, b" before encoding; "region" is added only when set.
        val url = location?.let { uriLocation ->
            Uri.parse(uriLocation).buildUpon().apply {
                if (video.live == true) {
                    val audioCodecs =
                        formatFilterService.getSupportedAudioForLive().joinToString { type -> type.shortName }
                    appendQueryParameter("audio", audioCodecs)
                }
                if (currentItemSettings.settingsState.region != null) {
                    appendQueryParameter(
                        "region",
                        currentItemSettings.settingsState.region,
                    )
                }
            }.build()
        }
        // A null location yields Uri.EMPTY instead of throwing.
        return url ?: Uri.EMPTY
    }

    private fun getVariantBasedOnSettingsPreferences(
        currentItemSettings: CurrentItemSettings,
        video: Video,
        manifestPriorityList: Set<ManifestType>,
    ) = if (currentItemSettings.settingsState.preferredVideo.isSignInterpreted) {
        video.signInterpretedReference(currentItemSettings.mimeType, manifestPriorityList)
    } else if (currentItemSettings.settingsState.preferredAudio.isAudioDescribed()) {
        video.audioDescribedReference(currentItemSettings.mimeType, manifestPriorityList)
    } else {
        video.videoReferences?.getVariant(
            currentItemSettings.mimeType,
            manifestPriorityList,
        )
    }

    @Throws(IOException::class)
    fun fetchMergedManifest(
        svtId: String,
        currentItemSettings: CurrentItemSettings,
    ): Uri {
        val video = client.getVideo(svtId) ?: throw NotAvailableException()
        retryIfNotStartedYet(svtId, video)

        // The Ditto path needs both VOD references and a configured environment; otherwise the
        // fetched video is reused by fetchResolvedUri.
        return if (video.hasVodReferences == true && dittoEnvironment != null) {
            val mimeType = currentItemSettings.mimeType
            val variants = video.variants
            // Mergeable videos send all three variant kinds, each chosen with the VOD priority;
            // otherwise only the preferred variant is sent and the other two stay null.
            val (videoVariant, audioVariant, signLangVariant) = if (video.mergeableVariants == true) {
                Triple(
                    variants?.default?.getVariant(mimeType, manifestPriorityVod),
                    variants?.audioDescribed?.getVariant(mimeType, manifestPriorityVod),
                    variants?.signInterpreted?.getVariant(mimeType, manifestPriorityVod),
                )
            } else {
                Triple(
                    getVariantBasedOnSettingsPreferences(currentItemSettings, video, manifestPriorityVod),
                    null,
                    null,
                )
            }

            // The URL is stored on the video and reported through the callback before being parsed
            // into a Uri.
            fetchDittoUrl(videoVariant, audioVariant, signLangVariant)
                .also { video.manifestUrl = it }
                .also { onVideoLoaded?.invoke(svtId, video) }
                .let { Uri.parse(it) }
        } else {
            fetchResolvedUri(svtId, currentItemSettings, video)
        }
    }

    @Throws(IOException::class)
    private fun fetchDittoUrl(
        video: VideoReference?,
        audioDescribed: VideoReference?,
        signInterpreted: VideoReference?,
    ): String {
        // A single client call resolves all three references; absent references pass a null
        // resolve.
        val mediaResolved = client.getResolvedMediaLocations(
            video?.resolve,
            audioDescribed?.resolve,
            signInterpreted?.resolve,
        )

        // The path becomes api/v3/manifest under the environment URL; the only caller reaches here
        // with dittoEnvironment non-null.
        val dittoUri = Uri.parse(
            dittoEnvironment?.url,
        ).buildUpon().apply {
            appendPath("api")
            appendPath("v3")
            appendPath("manifest")
            appendQueryParameter("platform", deviceName)
            appendQueryParameter("platform", "exoplayer;2.18.7")

            // A resolved location wins over the reference's url; when both are null the parameter
            // is left out.
            mediaResolved.video?.location.getUrl(video?.url)?.let {
                appendQueryParameter("manifestUrl", it)
            }

            mediaResolved.signInterpreted?.location.getUrl(signInterpreted?.url)?.let {
                appendQueryParameter("manifestUrlSignLanguage", it)
            }

            mediaResolved.audio?.location.getUrl(audioDescribed?.url)?.let {
                appendQueryParameter("manifestUrlAudioDescription", it)
            }

            // Each codec adds a parameter keyed by its type's enum name, so several codecs of one
            // type repeat that key.
            formatFilterService.getSupportedCodecs().forEach { codec ->
                appendQueryParameter(codec.type.name, codec.shortName)
            }
        }.build()

        return dittoUri.toString()
    }

    /**
     * Any exception is logged and turned into null, so callers cannot tell a missing video from a
     * failed request.
     */
    fun getVideo(svtId: String): Video? = try {
        client.getVideo(svtId)
    } catch (e: Exception) {
        debug(VideoReferenceService::class.java.simpleName, "Error in VideoReferenceService getVideo: $e")
        null
    }

    /**
     * Keeps the receiver when non-null, otherwise falls back to the given url.
     */
    private fun String?.getUrl(overridingUrl: String?) = this ?: overridingUrl
}
