package se.norsazo.player

import kotlinx.coroutines.flow.FlowCollector

import se.norsazo.player.common.model.state.PlayerState

/**
 * Emits true only for an Active state that is pending. Initial emits false, and a value that is
 * not a PlayerState fails the cast.
 */
class RetryForNotStartedWhenCastingCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        val playerState = value as PlayerState
        unsafeFlow.emit((playerState as? PlayerState.Active)?.inPendingState == true)
    }
}
