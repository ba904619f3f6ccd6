/*
 * MediaPlayer.playPreviousOrRestart returns one of these outcomes to its caller.
 */
package se.norsazo.player.common

/**
 * What playPreviousOrRestart did: went back to the start of the current item, or to the previous
 * item.
 */
enum class PreviousOutcome {
    SCRUB_TO_START,
    SKIP_BACK
}
