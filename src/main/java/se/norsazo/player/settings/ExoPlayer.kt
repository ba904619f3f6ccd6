/*
 * Builds the media3 ExoPlayer stack and keeps queued MediaTrack entries in step with fetched Video
 * metadata. createExoPlayer combines the track selector, renderers factory and load control made
 * by the helpers below with a caller-supplied media source factory, usually the one from
 * createMediaSourceFactory, which loads through the OkHttp client that createApiClient sets up.
 * The other functions hold no state: they compare a queue entry with a Video, patch matching
 * entries from one, work out the next playback state, and trim the queue for casting.
 */
package se.norsazo.player.settings

import android.content.Context
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsCollector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import okhttp3.OkHttpClient
import se.norsazo.player.client.ApiClient
import se.norsazo.player.client.DynamicUriResolver
import se.norsazo.player.client.MediaVariantNotPresentPolicy
import se.norsazo.player.client.Video
import se.norsazo.player.common.model.state.CurrentItemSettings
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.service.CustomTrackSelector
import se.norsazo.player.service.FormatFilterService
import se.norsazo.player.service.VideoReferenceService

fun createExoPlayer(
    context: Context,
    formatFilterService: FormatFilterService,
    playerSettings: PlayerManagerSettings,
    analyticsCollector: AnalyticsCollector,
    mediaSourceFactory: MediaSource.Factory,
): ExoPlayer {
    val trackSelector = createTrackSelector(context, formatFilterService, playerSettings)
    val renderersFactory: DefaultRenderersFactory = createRendererFactory(context)
    val loadControl = createLoadControl(playerSettings.loadControlSettings)

    // The player is tied to the main looper, so it must be used from the main thread; pausing at
    // the end of each item is the inverse of autoPlay, and "SE" is the country code used to seed
    // the first bandwidth estimate.
    return ExoPlayer.Builder(context, renderersFactory)
        .setHandleAudioBecomingNoisy(true)
        .setLoadControl(loadControl)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .setLooper(Looper.getMainLooper())
        .setSeekBackIncrementMs(playerSettings.playbackParameters.seekBackIncrementMillis)
        .setSeekForwardIncrementMs(playerSettings.playbackParameters.seekForwardIncrementMillis)
        .setPauseAtEndOfMediaItems(!playerSettings.playbackParameters.autoPlay)
        .setDeviceVolumeControlEnabled(playerSettings.playbackParameters.deviceVolumeControlEnabled)
        .setAnalyticsCollector(analyticsCollector)
        .setTrackSelector(trackSelector)
        .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
        .setBandwidthMeter(
            DefaultBandwidthMeter.Builder(context).setInitialBitrateEstimate("SE").build(),
        )
        .setMediaSourceFactory(
            mediaSourceFactory,
        )
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            playerSettings.playbackParameters.handleAudioFocus,
        )
        .build()
}

/**
 * Passes every field of the settings straight to DefaultLoadControl; its builder throws
 * IllegalArgumentException if the buffer durations break its ordering, such as maxBufferMs below
 * minBufferMs.
 */
fun createLoadControl(loadControlSettings: LoadControlSettings): DefaultLoadControl {
    return with(loadControlSettings) {
        DefaultLoadControl.Builder()
            .setAllocator(
                DefaultAllocator(
                    allocatorTrimOnReset,
                    allocatorIndividualAllocationSize,
                ),
            )
            .setBufferDurationsMs(
                minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs,
            )
            .setTargetBufferBytes(targetBufferBytes)
            .setPrioritizeTimeOverSizeThresholds(prioritizeTimeOverSizeThresholds)
            .setBackBuffer(backBufferDurationMs, retainBackBufferFromKeyframe)
            .build()
    }
}

/**
 * Decoder fallback lets a lower-priority decoder be tried when the first one fails to initialise.
 */
private fun createRendererFactory(context: Context): DefaultRenderersFactory =
    DefaultRenderersFactory(context).setEnableDecoderFallback(true)

fun createTrackSelector(
    context: Context,
    formatFilterService: FormatFilterService,
    playerSettings: PlayerManagerSettings,
): TrackSelector {
    // On a TV, video may exceed the constraints and the viewport is not tied to the display size;
    // on other devices the viewport is set to the physical display size, so larger renditions are
    // filtered out.
    val trackSelectorParameters =
        DefaultTrackSelector.Parameters.Builder(context)
            .setPreferredTextLanguage(playerSettings.accessibilityParameters.preferredText.languageCode)
            .setPreferredAudioLanguage(playerSettings.accessibilityParameters.preferredAudio.languageCode)
            .setPreferredVideoRoleFlags(playerSettings.accessibilityParameters.preferredVideo.roleFlag)
            .setExceedVideoConstraintsIfNecessary(Util.isTv(context))
            .setViewportSizeToPhysicalDisplaySize(context, !Util.isTv(context))
            .build()

    return CustomTrackSelector(context, trackSelectorParameters, formatFilterService)
}

@OptIn(UnstableApi::class)
fun createMediaSourceFactory(
    videoReferenceService: VideoReferenceService,
    client: ApiClient,
    currentItemSetting: () -> CurrentItemSettings,
): DefaultMediaSourceFactory {
    // currentItemSetting is passed on as a function rather than a value, so the resolver can read
    // the current item's settings each time it calls it.
    return DefaultMediaSourceFactory(
        DynamicUriResolver.Factory(
            videoReferenceService,
            OkHttpDataSource.Factory(client.okHttpClient),
            currentItemSetting,
        ),
    )
        .setCmcdConfigurationFactory(CmcdConfiguration.Factory.DEFAULT)
        .setLoadErrorHandlingPolicy(MediaVariantNotPresentPolicy())
}

/**
 * The default environment comes first, so a caller that omits it must pass videoApiUserAgent by
 * name.
 */
fun createApiClient(apiEnvironment: ApiEnvironment = ApiEnvironment.getProduction(), videoApiUserAgent: String): ApiClient {
    val okHttpClient =
        OkHttpClient.Builder()
            .addInterceptor {
                // header() replaces any User-Agent already on the request, so every call made
                // through this client carries videoApiUserAgent.
                val request = it.request().newBuilder().header("User-Agent", videoApiUserAgent).build()
                it.proceed(request)
            }
            .build()
    return ApiClient(okHttpClient, apiEnvironment)
}

@OptIn(UnstableApi::class)
fun mediaEqualsVideo(mediaTrack: MediaTrack, video: Video?): Boolean {
    // True only when all seven fields match; with a null video each field is compared with null,
    // so a track whose fields are set never matches.
    return mediaTrack.svtId == video?.svtId &&
        mediaTrack.mmsStatistics?.assetId == video?.mmsStatistics?.assetId &&
        mediaTrack.durationSeconds == video?.contentDuration &&
        mediaTrack.title == video?.programTitle &&
        mediaTrack.subtitle == video?.episodeTitle &&
        mediaTrack.manifestUrl == video?.manifestUrl &&
        mediaTrack.isMediaLive() == video?.live
}

@OptIn(UnstableApi::class)
fun updateQueueItem(
    queue: MutableList<MediaTrack>,
    svtId: String,
    video: Video?,
): MutableList<MediaTrack> {
    // Replaces, in place, every entry whose svtId matches, not just the first; set() makes no
    // structural change, so iterating while writing is allowed, and the same list instance is
    // returned.
    queue.forEachIndexed { index, mediaTrack ->
        queue.takeIf { mediaTrack.svtId == svtId }?.set(index, updateMediaFromVideo(mediaTrack, video))
    }
    return queue
}

@OptIn(UnstableApi::class)
private fun updateMediaFromVideo(media: MediaTrack, video: Video?): MediaTrack {
    // Text, manifest URL, alternate tracks and thumbnail fall back to the old values when video is
    // null, but durationSeconds and mmsStatistics become null and isLive or simulcast becomes
    // false; track types other than OnDemand and Channel are returned unchanged.
    return when (media) {
        is MediaTrack.OnDemand -> {
            media.copy(
                title = video?.programTitle ?: media.title,
                subtitle = video?.episodeTitle ?: media.subtitle,
                durationSeconds = video?.contentDuration,
                mmsStatistics = video?.toMmsStatistics(),
                manifestUrl = video?.manifestUrl ?: media.manifestUrl,
                tracks = media.tracks.copy(alternateTracks = video?.alternateTracks() ?: media.tracks.alternateTracks),
                thumbnail = video?.thumbnailMap?.toThumbnail() ?: media.thumbnail,
                isLive = video?.live ?: false,
            )
        }

        is MediaTrack.Channel -> {
            media.copy(
                title = video?.programTitle ?: media.title,
                subtitle = video?.episodeTitle ?: media.subtitle,
                durationSeconds = video?.contentDuration,
                mmsStatistics = video?.toMmsStatistics(),
                manifestUrl = video?.manifestUrl ?: media.manifestUrl,
                tracks = media.tracks.copy(alternateTracks = video?.alternateTracks() ?: media.tracks.alternateTracks),
                simulcast = video?.simulcast ?: false,
            )
        }

        else -> media
    }
}

@OptIn(UnstableApi::class)
fun updatePlayingState(
    state: PlayerState.Active,
    video: Video?,
    queue: List<MediaTrack>,
): PlayerState.Active {
    // The order of the branches matters: a live event that has not started wins even over a
    // pending state. A pending state otherwise turns into Playing, and any other state keeps its
    // playback; the queue is always replaced.
    return state.copy(
        playback =
            when {
                video != null && video.isNotStartedLive() -> Playback.Pending(video.liveStartTimeUtcMs())
                state.inPendingState -> Playback.Playing
                else -> state.playback
            },
        queue = queue,
    )
}

@OptIn(UnstableApi::class)
fun cutDownQueueForCast(
    currentIndex: Int,
    tracks: List<MediaTrack>,
    playlistLimit: Int = 10,
): List<MediaTrack> {
    // A queue shorter than the limit is sent whole. Otherwise up to playlistLimit tracks are sent,
    // starting at currentIndex. For example, 15 tracks with currentIndex 12 give 3 tracks, and
    // exactly 10 tracks with currentIndex 3 give 7.
    return if (tracks.size < playlistLimit) {
        tracks
    } else {
        tracks
            .subList(
                currentIndex,
                tracks.size,
            )
            .take(playlistLimit)
    }
}
