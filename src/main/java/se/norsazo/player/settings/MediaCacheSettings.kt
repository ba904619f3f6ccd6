package se.norsazo.player.settings

/**
 * The media cache takes availableStorageRatio of the free space, at most maxSizeBytes; below
 * minSizeBytes no cache is made.
 */
data class MediaCacheSettings(
    val availableStorageRatio: Double,
    val maxSizeBytes: Long,
    val minSizeBytes: Long,
)
