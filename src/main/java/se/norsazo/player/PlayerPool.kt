/*
 * Keeps a fixed-size pool of SwipePlayerController objects and binds them to swipe page positions
 * so that players can be reused instead of rebuilt. createPlayer builds a controller and keys it
 * in playerMap by the position it was created for. releasePlayer resets the controller, queues
 * that key and unbinds the position. acquirePlayer later takes a queued key and binds the same
 * controller to a new position. Every change to the position map, and every play call, emits a
 * snapshot on state, and play also passes the playing index on to the shared PreloadManager.
 */
package se.norsazo.player

import android.util.SparseArray
import androidx.media3.common.Player
import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import com.google.common.collect.Maps
import com.nielsen.app.sdk.AppSdk
import java.util.LinkedList
import java.util.Queue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import se.norsazo.datacollector.Tracker
import se.norsazo.player.settings.AnalyticsSettings
import se.norsazo.player.settings.DittoEnvironment
import se.norsazo.player.settings.LoadControlSettings
import se.norsazo.player.settings.PlaybackParameterSettings
import se.norsazo.player.settings.PlayerManagerSettings

class PlayerPool(
    val numberOfPlayers: Int,
    private val preloadManager: PreloadManager,
) {
    /**
     * Keys into playerMap of controllers freed by releasePlayer, in release order; each key is the
     * position a controller was created for, not the position it last played.
     */
    private val availablePlayerQueue: Queue<Int?> = LinkedList()
    /**
     * Entries stay after release, which is what lets acquirePlayer reuse a controller; inverse()
     * gives releasePlayer the key for a controller.
     */
    private val playerMap: BiMap<Int?, SwipePlayerController> =
        Maps.synchronizedBiMap(HashBiMap.create())
    /**
     * Maps a page position to the controller bound to it now, and serves as the lock for acquire
     * and release.
     */
    private val players = SparseArray<SwipePlayerController>()

    /**
     * Each emit sends a clone, so later append or remove calls on players do not change a snapshot
     * that a collector already holds; new collectors replay the last three snapshots.
     */
    private val _state =
        MutableSharedFlow<SparseArray<SwipePlayerController>>(
            replay = 3,
        )
    val state = _state.asSharedFlow()

    private fun pauseAllPlayers(positionToKeepGoing: Int) {
        for (index in 0..<players.size()) {
            if (players.keyAt(index) != positionToKeepGoing) {
                players.valueAt(index)?.pause()
            }
        }
    }

    /**
     * Keys are ordinals 0 to n-1 in playerMap's iteration order, not page positions, and released
     * controllers are included.
     */
    fun allPlayers(): SparseArray<SwipePlayerController> {
        val playerList = SparseArray<SwipePlayerController>(playerMap.values.size)
        playerMap.values.forEachIndexed { index, element ->
            playerList.append(index, element)
        }
        return playerList
    }

    fun play(position: Int) {
        pauseAllPlayers(position)
        players[position]?.let {
            // For a controller whose shutter is closed, the track at this position is loaded again
            // before resuming; getOrNull skips that reload when the position is past the end of
            // the track list.
            if (it.playerState.value.closeShutter) {
                preloadManager.currentTracks().getOrNull(position)?.let { currentItem ->
                    it.load(currentItem)
                }
            }
            it.resume()
        }
        // This runs even when no controller is bound at position, so preload ranking still follows
        // the page.
        preloadManager.setPlayingIndex(position)
        _state.tryEmit(players.clone())
    }

    fun acquirePlayer(
        position: Int,
        callback: SwipePlayerController.() -> Unit,
    ) {
        synchronized(players) {
            acquirePlayerInternal(position, callback)
        }
    }

    private fun acquirePlayerInternal(
        position: Int,
        callback: SwipePlayerController.() -> Unit,
    ) {
        synchronized(players) {
            // With an empty queue the callback is not run and no controller is bound to position.
            if (!availablePlayerQueue.isEmpty()) {
                val reusePlayerIndex = availablePlayerQueue.remove()
                playerMap[reusePlayerIndex]?.let {
                    // The callback runs before the controller is bound and emitted, so collectors
                    // only ever see it already set up for the new position.
                    callback.invoke(it)
                    players.append(position, it)
                    _state.tryEmit(players.clone())
                }
            }
        }
    }

    fun createPlayer(
        position: Int,
        createPlayer: (() -> SwipePlayerController)? = null,
    ): SwipePlayerController = createPlayerAndEmit(position, createPlayer ?: { createPlayerInternal() })

    fun releasePlayer(position: Int) {
        synchronized(players) {
            // The controller is reset before its key is queued, so any later acquirePlayer gets a
            // cleared controller.
            players[position]?.resetAndClear()
            players[position]?.let {
                val reUsePlayerIndex = playerMap.inverse()[it]
                availablePlayerQueue.add(reUsePlayerIndex)
            }
            // Removal and the emit happen even when no controller was bound at position.
            players.remove(position)
            _state.tryEmit(players.clone())
        }
    }

    private fun createPlayerAndEmit(
        position: Int,
        createPlayer: () -> SwipePlayerController,
    ): SwipePlayerController {
        val player = createPlayer.invoke()
        // position becomes the permanent key; a HashBiMap put replaces an older controller under
        // the same key.
        playerMap[position] = player
        players.append(position, player)
        _state.tryEmit(players.clone())
        return player
    }

    /**
     * Analytics objects come from the PreloadManager's settings, so every pooled controller shares
     * the same tracker and Nielsen SDK instance.
     */
    private fun createPlayerInternal(): SwipePlayerController {
        val analyticsSettings =
            preloadManager.playerSettings
                .analyticsSettings
        val settings =
            getSettings(
                analyticsSettings?.tracker,
                analyticsSettings?.nielsenAppSdk,
            )
        val player = ShortFormPlayerManager(settings)
        return SwipePlayerController(player, preloadManager)
    }

    /**
     * Pages 0–1 and the last two tracks are never released. For example, with 10 tracks and
     * numberOfPlayers 7, page 5 forward gives 2 >= 0 and 2 < 10, which is true; page 5 backward
     * gives 8 < 10 and 4 <= 8, which is true; page 8 hits the last-two rule and is false.
     */
    fun shouldRelease(
        page: Int,
        previous: Boolean,
    ): Boolean {
        return when {
            page in 0..1 -> {
                false
            }

            preloadManager.currentTracks().size - 2 <= page &&
                page < preloadManager.currentTracks().size -> {
                false
            }

            previous -> {
                page + 3 < preloadManager.currentTracks().size &&
                    numberOfPlayers - 3 <= page + 3
            }

            else -> {
                page - 3 >= 0 &&
                    page - 3 < preloadManager.currentTracks().size
            }
        }
    }

    fun getPlayer(currentPage: Int) = players[currentPage]

    fun getSettings(
        tracker: Tracker? = null,
        nielsenTracker: AppSdk? = null,
    ): PlayerManagerSettings {
        return PlayerManagerSettings.Builder()
            .setPlaybackParameters(
                PlaybackParameterSettings(
                    repeatMode = Player.REPEAT_MODE_ONE,
                    dittoEnvironment = DittoEnvironment.production,
                    videoApiUserAgent = PlaybackParameterSettings.DEMO_USER_AGENT,
                ),
            )
            .setAnalyticsSettings(
                AnalyticsSettings(
                    tracker = tracker,
                    nielsenAppSdk = nielsenTracker,
                    nielsenChannelName =
                        nielsenTracker?.let {
                            "examplechannel"
                        },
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
            .build()
    }
}
