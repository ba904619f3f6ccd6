/*
 * Sizes an OkHttp disk cache from the free storage of the app cache directory and the given
 * settings, or returns null when none is wanted or space is too short.
 */
package se.norsazo.player.settings

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import java.io.File
import okhttp3.Cache
import se.norsazo.player.common.util.info
import se.norsazo.player.common.util.logError
import se.norsazo.player.common.util.warn

fun tryCreateCache(
    context: Context,
    mediaCacheSettings: MediaCacheSettings?
): Cache? {
    // A null settings object turns caching off.
    mediaCacheSettings ?: return null
    val cacheDir = context.cacheDir.absoluteFile
    val availableCacheSize = getAvailableCacheSize(context, cacheDir)

    if (availableCacheSize < 0) {
        logError("Cache", "Negative available cache size reported: $availableCacheSize")
        return null
    }

    // For example, 10 GB free with a ratio of 0.1 suggests 1 GB, which is then capped at
    // maxSizeBytes and must still reach minSizeBytes.
    val suggestedCacheSize = (availableCacheSize * mediaCacheSettings.availableStorageRatio).toLong()
    val cacheSize = suggestedCacheSize.coerceAtMost(mediaCacheSettings.maxSizeBytes)

    val minCacheSize = mediaCacheSettings.minSizeBytes
    return if (cacheSize >= minCacheSize) {
        val cacheFolder = cacheDir.resolve("exoplayer")
        info("Cache", "Creating cache with size: $cacheSize")
        Cache(cacheFolder, cacheSize)
    } else {
        // The log shows the free space, not the computed size, beside the minimum.
        warn("Cache", "Not enough available space to use cache: $availableCacheSize. Needs at least $minCacheSize.")
        null
    }
}

/**
 * On API 26 and later, this uses the allocatable bytes of the volume holding cacheDir, which can
 * exceed the plain usable space; if the storage service is missing, it falls back to usableSpace.
 */
private fun getAvailableCacheSize(context: Context, cacheDir: File): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager)?.run {
            val uuid = getUuidForPath(cacheDir)
            getAllocatableBytes(uuid)
        } ?: cacheDir.usableSpace
    } else {
        cacheDir.usableSpace
    }
