/*
 * Wraps media3's DefaultPreloadManager so that a growing list of MediaTrack items is preloaded
 * around the playing item. TracksState in _state holds the tracks and the playing index. setTracks
 * appends tracks and registers each one with its absolute list index as ranking data.
 * DefaultPreloadControl compares that index with the playing index to pick how much to buffer.
 * setPlayingIndex must be called as playback moves, followed by invalidate, so that targets are
 * recomputed. Lookups for loaded videos reach back to callers through the id-keyed listeners that
 * getMediaItem registers.
 */
package se.norsazo.player

import android.content.Context
import android.os.Looper
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager.Status
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import se.norsazo.player.client.Video
import se.norsazo.player.common.model.state.CurrentItemSettings
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.service.FormatFilterService
import se.norsazo.player.service.VideoReferenceService
import se.norsazo.player.settings.DittoEnvironment
import se.norsazo.player.settings.LoadControlSettings
import se.norsazo.player.settings.PlaybackParameterSettings
import se.norsazo.player.settings.PlayerManagerSettings
import se.norsazo.player.settings.createApiClient
import se.norsazo.player.settings.createLoadControl
import se.norsazo.player.settings.createMediaSourceFactory
import se.norsazo.player.settings.getSettingsState
import se.norsazo.player.util.deviceName
import se.norsazo.player.util.toMediaItem

class PreloadManager(
    val playerSettings: PlayerManagerSettings,
    context: Context,
) {
    companion object {
        fun create(
            userAgent: String,
            context: Context,
        ): PreloadManager {
            return PreloadManager(
                PlayerManagerSettings.Builder()
                    .setPlaybackParameters(
                        PlaybackParameterSettings(
                            dittoEnvironment = DittoEnvironment.production,
                            videoApiUserAgent = userAgent,
                        ),
                    )
                    .setLoadControlSettings(
                        LoadControlSettings(
                            minBufferMs = 2000,
                            maxBufferMs = 5000,
                            bufferForPlaybackMs = 1500,
                            bufferForPlaybackAfterRebufferMs = 2000,
                            prioritizeTimeOverSizeThresholds = true,
                            retainBackBufferFromKeyframe = true,
                            backBufferDurationMs = 16,
                        ),
                    )
                    .build(),
                context,
            )
        }
    }

    /**
     * toMutableSet copies the blacklist, so the service gets its own set apart from the settings
     * object.
     */
    private val formatFilterService =
        FormatFilterService(playerSettings.playbackParameters.blacklistCodecs.toMutableSet())

    /**
     * The index starts at -1, so before any play, track 0 is at distance 1, track 1 at distance 2
     * and track 2 at distance 3.
     */
    private val _state =
        MutableStateFlow(
            TracksState(
                currentPlayingIndex = -1,
                emptyList(),
            ),
        )

    /**
     * Maps a track's svtId to the listener that the VideoReferenceService callback forwards a
     * loaded Video to; registering the same id again replaces the listener.
     */
    private val _videoLoadedState = MutableStateFlow<Map<String, (String, Video?) -> Unit>>(mapOf())

    /**
     * Buffers more the closer a track is to the playing one: distance 1 gives 750 ms, 2 gives 500
     * ms, 3 gives 250 ms, and any other distance, including the playing item itself, gives null,
     * which means no preload target. For example, with index 4 playing, rank 6 preloads 500 ms and
     * rank 8 preloads nothing.
     */
    inner class DefaultPreloadControl : TargetPreloadStatusControl<Int> {
        override fun getTargetPreloadStatus(rankingData: Int): Status? {
            if (abs(rankingData - currentPlayingIndex()) == 3) {
                return Status(Status.STAGE_LOADED_FOR_DURATION_MS, 250)
            }
            if (abs(rankingData - currentPlayingIndex()) == 2) {
                return Status(Status.STAGE_LOADED_FOR_DURATION_MS, 500)
            }
            if (abs(rankingData - currentPlayingIndex()) == 1) {
                return Status(Status.STAGE_LOADED_FOR_DURATION_MS, 750)
            }
            return null
        }
    }

    private val preloadManager: DefaultPreloadManager

    init {
        val renderersFactory = DefaultRenderersFactory(context)
        // Only the allocator of this load control is passed on, so preloading draws on buffer
        // memory from the allocator of this configuration.
        val loadControl = createLoadControl(playerSettings.loadControlSettings)

        // This constructor of DefaultPreloadManager takes the track selector initialised.
        val trackSelector = DefaultTrackSelector(context).apply {
            init({}, DefaultBandwidthMeter.getSingletonInstance(context))
        }

        val apiClient =
            createApiClient(
                playerSettings.playbackParameters.apiEnvironment,
                playerSettings.playbackParameters.videoApiUserAgent,
            )

        val videoReferenceService =
            VideoReferenceService(
                deviceName = deviceName(context),
                client = apiClient,
                manifestPriorityVod = playerSettings.playbackParameters.vodManifestPriorityList,
                manifestPriorityLive = playerSettings.playbackParameters.liveManifestPriorityList,
                formatFilterService = formatFilterService,
                dittoEnvironment = playerSettings.playbackParameters.dittoEnvironment,
            ) { id, video ->
                _videoLoadedState.value[id]?.invoke(id, video)
            }

        var mediaSourceFactory =
            createMediaSourceFactory(
                videoReferenceService,
                apiClient,
            ) {
                // Media sources are built using the playing item's mime type, with dash as the
                // default when currentPlayingItem yields null.
                val track =
                    _state.value.currentPlayingItem()
                CurrentItemSettings(
                    track?.mimeType ?: MediaTrack.MediaMimeType.dash,
                    getSettingsState(playerSettings),
                )
            }

        preloadManager =
            DefaultPreloadManager(
                DefaultPreloadControl(),
                mediaSourceFactory,
                trackSelector,
                DefaultBandwidthMeter.getSingletonInstance(context),
                DefaultRendererCapabilitiesList.Factory(renderersFactory),
                loadControl.allocator,
                Looper.getMainLooper(),
            )
        // Computes the first preload targets, although with no tracks added yet there is nothing
        // to load.
        preloadManager.invalidate()
    }

    fun currentPlayingIndex(): Int = _state.value.currentPlayingIndex

    fun currentTracks(): List<MediaTrack> = _state.value.tracks

    fun setPlayingIndex(index: Int) {
        // State is updated before the call to invalidate because DefaultPreloadControl reads
        // currentPlayingIndex() from _state; if the order were reversed, targets would be ranked
        // against the old index.
        _state.update {
            it.copy(
                currentPlayingIndex = index,
            )
        }
        preloadManager.setCurrentPlayingIndex(index)
        preloadManager.invalidate()
    }

    fun setTracks(tracks: List<MediaTrack>) {
        // This is read before the append so that ranks go on from the existing list; with 5 tracks
        // held, 3 new ones get ranks 5, 6 and 7.
        val firstIndex = currentTracks().size
        _state.update { currentTracks ->
            currentTracks.copy(
                tracks = currentTracks.tracks + tracks,
            )
        }
        // Ranking data is each item's index in the whole list of held tracks.
        tracks.forEachIndexed { index, item ->
            preloadManager.add(item.toMediaItem(), firstIndex + index)
        }
        preloadManager.invalidate()
    }

    fun getMediaItem(
        media: MediaTrack,
        onVideoLoaded: (String, Video?) -> Unit,
    ): MediaSource? {
        // The listener is registered before the lookup, so a load that the lookup triggers can
        // still reach it.
        _videoLoadedState.update { current ->
            current + Pair(first = media.svtId, second = onVideoLoaded)
        }
        // This returns null when no preloaded source exists for the item.
        return preloadManager.getMediaSource(media.toMediaItem())
    }

    fun getAndLoadMediaItem(position: Int): MediaTrack {
        // A position outside the held tracks throws IndexOutOfBoundsException.
        val track = _state.value.tracks[position]
        // The returned source is discarded; only the track is given back.
        preloadManager.getMediaSource(track.toMediaItem())
        return track
    }

    /**
     * Only the track list is cleared; the playing index, the listeners and the items already added
     * to DefaultPreloadManager stay, and the next setTracks ranks from 0 again.
     */
    fun cleanUp() {
        _state.update {
            it.copy(tracks = listOf())
        }
    }
}
