package unnamed

/** When VideoScreen shows its buffering content while the player loads. */
enum class ShowBuffering {
    Never,
    WhenPlaying,
    Always,
}
