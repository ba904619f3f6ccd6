/*
 * Holds a Cast player and an ExoPlayer side by side, with one of them marked active, and runs
 * caller code against the active one on the main thread. The two setters must be called before
 * activatePlayer, otherwise activation finds nothing and returns null.
 */
package se.norsazo.player

import android.os.Looper
import androidx.media3.cast.CastPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class PlayerHolder {
    private var castPlayer: CastPlayer? = null
    private var exoPlayer: ExoPlayer? = null
    private var player: Player? = null

    /**
     * Only switches which stored instance is active, without creating anything, and returns null
     * if the matching player was never set.
     */
    fun activatePlayer(isCasting: Boolean): Player? {
        player = when (isCasting) {
            true -> castPlayer
            false -> exoPlayer
        }
        return player
    }

    /**
     * Derived from the active player's type, so it is false when nothing is active.
     */
    val isCasting: Boolean
        get() = player is CastPlayer

    fun clear() {
        castPlayer?.let {
            it.runOnMainThread {
                castPlayer = null
            }
        }
        // The ExoPlayer's surface is cleared and the player released on the main thread, blocking
        // the caller until this is done when called from another thread.
        exoPlayer?.let {
            it.runOnMainThread {
                exoPlayer?.apply {
                    clearVideoSurface()
                    release()
                    exoPlayer = null
                }
            }
        }
        player = null
    }

    suspend fun <R> use(block: suspend (Player) -> R): R? {
        // The active player is captured before switching threads, so a clear() during the block
        // does not change which player it receives.
        val player = player ?: return null
        return withContext(Dispatchers.Main) { block(player) }
    }

    fun <R> useBlocking(block: (Player) -> R): R? {
        return player?.runOnMainThread(block)
    }

    // Runs the block on the main thread, blocking the calling thread when called from elsewhere.
    private fun <R> Player.runOnMainThread(block: Player.() -> R): R {
        return when (isMainThread()) {
            true -> block()
            false -> runBlocking(Dispatchers.Main) { block() }
        }
    }

    private fun isMainThread(): Boolean = Thread.currentThread() == Looper.getMainLooper().thread

    fun setCastPlayer(player: CastPlayer) {
        castPlayer = player
    }

    fun setExoPlayer(player: ExoPlayer) {
        exoPlayer = player
    }
}
