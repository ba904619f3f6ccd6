/*
 * Wraps a progress snapshot: Valid carries a ProgressState, while Invalid reports a null state.
 */
package se.norsazo.player.common.model.state

sealed interface ProgressReport {
    val progressState: ProgressState?

    data class Valid(override val progressState: ProgressState) : ProgressReport

    data object Invalid : ProgressReport {
        override val progressState: Nothing? = null
    }
}
