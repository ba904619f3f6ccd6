/*
 * Names each bottom-sheet screen with a string key; the playback-speed screen also holds the
 * speeds a user can pick.
 */
package se.norsazo.player.ui.screen

/**
 * A sealed class that's used by [BottomSheetController] to show different UI
 */
sealed class ModalScreen(val name: String) {

    object PlaybackSpeed : ModalScreen("playback_speed") {
        data class PlaybackSpeedItem(
            val speed: Float,
            val title: String? = null,
        ) {
            /**
             * A null or blank title adds nothing, so 0.5f gives "0.5x", while 1f with its title
             * gives "1.0x (Normal hastighet)".
             */
            override fun toString(): String {
                return "${speed}x${if (title.isNullOrBlank()) "" else " $title"}"
            }
        }

        /**
         * Being a getter, each read builds a new list of seven items, ascending from 0.5 to 2.
         */
        val playbackSpeedConstants: List<PlaybackSpeedItem>
            get() = listOf(
                PlaybackSpeedItem(speed = 0.5f),
                PlaybackSpeedItem(speed = 0.75f),
                PlaybackSpeedItem(speed = 1f, title = "(Normal hastighet)"),
                PlaybackSpeedItem(speed = 1.25f),
                PlaybackSpeedItem(speed = 1.5f),
                PlaybackSpeedItem(speed = 1.75f),
                PlaybackSpeedItem(speed = 2f),
            )
    }

    object Highlights : ModalScreen("highlights")
    object Playlist : ModalScreen("playlist")
}
