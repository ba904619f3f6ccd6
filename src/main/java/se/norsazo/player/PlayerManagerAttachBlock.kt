package se.norsazo.player

import android.content.Context
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the observers for as long as the caller stays attached. Teardown happens only when the
 * scope is cancelled.
 */
private suspend fun PlayerManager.attachBlock(
    context: Context,
    onAttached: (() -> Unit)?,
    onDetached: (() -> Unit)?,
) {
    coroutineScope {
        try {
            launch {
                observePlayerState()
            }
            launch {
                observeSettingsState()
            }
            launch {
                observeProgressState()
            }
            launch {
                observeMediaMetadata()
            }
            launch {
                observePlayerErrors()
            }
            launch {
                observeCastState()
            }
            launch {
                observePlayback()
            }
            logger?.log("attached: ${context.javaClass.simpleName}")
            onAttached?.invoke()
            // Suspends until cancelled, so the observers keep running and the finally block is the
            // only way out.
            awaitCancellation()
        } finally {
            logger?.log("detaching: ${context.javaClass.simpleName}")
            destroy()
            onDetached?.invoke()
            // Unlocked last, so a waiting attach proceeds only after destroy and onDetached have
            // finished. The owner token Unit must match the one used to lock.
            attachedMutex.unlock(Unit)
            logger?.log("detached: ${context.javaClass.simpleName}")
        }
    }
}
