/*
 * Keeps a fixed pool of players in step with a swipe pager. initialize stores the PreloadManager,
 * optionally sets tracks, builds the PlayerPool and attaches each player inside viewModelScope.
 * setPagerState watches the pager's current page and sends each distinct value to onPageChanged.
 * That method compares the page with the stored currentPage to pick a direction, may release a
 * player three pages back, acquires one two pages ahead, rewinds the page just left, then plays.
 * initialize must run before the other methods, because playerPool and preloadManager are
 * lateinit.
 */
package se.norsazo.player.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import se.norsazo.player.PlayerPool
import se.norsazo.player.PreloadManager
import se.norsazo.player.SwipePlayerController
import se.norsazo.player.common.model.tracks.MediaTrack

/**
 * ViewModel for managing swipeable player interactions including playback control
 * and preloading behavior.
 */
open class SwipeViewModel() : ViewModel() {
    /**
     * Last page handled; the next page is compared with it to tell forward from backward swipes.
     */
    private var currentPage: Int = 0
    lateinit var playerPool: PlayerPool

    protected lateinit var preloadManager: PreloadManager

    /**
     * Sets up the player pool and creates the players.
     */
    fun initialize(
        context: Context,
        numberOfPlayers: Int,
        loadManager: PreloadManager,
        createPlayer: (() -> SwipePlayerController)? = null,
        tracks: List<MediaTrack>? = null,
    ) {
        // Assigned before the pool is built, since PlayerPool receives this manager.
        preloadManager = loadManager

        if (tracks != null) {
            preloadManager.setTracks(tracks)
        }

        playerPool = PlayerPool(numberOfPlayers, preloadManager)
        createAndLoadPlayers(context, createPlayer)
    }

    private fun createAndLoadPlayers(
        context: Context,
        createPlayer: (() -> SwipePlayerController)? = null,
    ) {
        viewModelScope.launch {
            for (index in 0..<playerPool.numberOfPlayers) {
                val player = playerPool.createPlayer(index, createPlayer)
                // The launching coroutine scope is passed as the attach scope, and both callbacks
                // do nothing.
                player.attach(
                    this,
                    context,
                    onAttached = { },
                    onDetached = { },
                )
            }
        }
    }

    fun setTracks(tracks: List<MediaTrack>) {
        preloadManager.setTracks(tracks)

        // Loads only indices present in both pool and list: 3 players and 10 tracks load 0..2,
        // while 5 players and 2 tracks load 0 and 1; a null player is skipped.
        for (index in 0..<minOf(playerPool.numberOfPlayers, tracks.size)) {
            playerPool.getPlayer(index)?.load(preloadManager.getAndLoadMediaItem(index))
        }
    }

    /**
     * Sets the pager state and initializes page change detection.
     * When the page changes, players around the new page are created or released.
     *
     * @param pagerState The pager state to monitor for page changes
     */
    open fun setPagerState(pagerState: PagerState) {
        // Seeding currentPage makes snapshotFlow's first emission match it, so onPageChanged only
        // plays that page.
        currentPage = pagerState.currentPage
        viewModelScope.launch {
            snapshotFlow { pagerState.currentPage }
                .distinctUntilChanged()
                .collectLatest { page ->
                    onPageChanged(page)
                }
        }
    }

    open fun onPageChanged(page: Int) {
        Log.d("SwipeViewModel", "onPageChanged $page, currentPage $currentPage")

        when {
            // Same page: play it without creating, releasing or updating currentPage.
            page == currentPage -> {
                playerPool.play(page)

                return
            }

            page > currentPage -> {
                nextVideo(page)
            }

            page < currentPage -> {
                previousVideo(page)
            }
        }

        // currentPage is updated only after this, so nextVideo and previousVideo still see the old
        // page.
        playerPool.play(page)

        currentPage = page
    }

    private fun nextVideo(page: Int) {
        if (playerPool.shouldRelease(page, false)) {
            // Moving to page 5 releases page 2, when the pool says to.
            val release = page - 3
            Log.d("SwipeViewModel", "next releasing player currentPage $page release $release")
            onRelease(release)
        }

        // Preload two ahead, bounded by track count: with 10 tracks, page 8 would create 10, which
        // is skipped.
        val create = page + 2
        if (create < preloadManager.currentTracks().size) {
            onCreate(create)
        }

        // Only a one-page step rewinds the page just left; a jump of several pages does not.
        if (currentPage == (page - 1)) {
            val backPlayer = playerPool.getPlayer(currentPage)
            backPlayer?.resetToStart()
        }
    }

    private fun previousVideo(page: Int) {
        if (playerPool.shouldRelease(page, true)) {
            // Moving back to page 4 releases page 7.
            val release = page + 3
            Log.d("SwipeViewModel", "previous releasing player currentPage $page release $release")
            onRelease(release)
        }

        val create = page - 2
        // Stops preloading below index 0, so page 1 creates nothing.
        if (0 <= create) {
            onCreate(create)
        }

        if (currentPage == (page + 1)) {
            val backPlayer = playerPool.getPlayer(currentPage)
            backPlayer?.resetToStart()
        }
    }

    private fun onCreate(position: Int) {
        // The block calls load on its receiver with the media item for this position.
        playerPool.acquirePlayer(position) {
            Log.d("SwipeViewModel", "onCreate $position")
            load(preloadManager.getAndLoadMediaItem(position))
        }
    }

    private fun onRelease(position: Int) {
        playerPool.releasePlayer(position)
    }

    /**
     * Count comes from the preload manager, not the pool size.
     */
    fun trackListSize() = preloadManager.currentTracks().size
}
