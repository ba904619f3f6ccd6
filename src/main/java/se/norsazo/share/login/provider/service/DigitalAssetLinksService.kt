package se.norsazo.share.login.provider.service

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import se.norsazo.share.login.core.model.Link
import java.io.File
import java.io.IOException
import kotlin.time.Duration.Companion.seconds

/**
 * Reads the Digital Asset Links statements: which signing certificates (SHA-256 fingerprints) each
 * partner package may be signed with. The statements are cached as a [CachedList] in the app's
 * cache folder for cacheFingerprintInSeconds; with null they are downloaded on every call.
 * The statements URL is the system property [STATEMENTS_URL_PROPERTY], [DEFAULT_STATEMENTS_URL] when unset.
 */
internal class DigitalAssetLinksService private constructor(
    private val userAgent: String,
    private val context: Context,
    private val cacheFingerprintInSeconds: Long?,
) {
    private val cacheFile = File(context.cacheDir, CACHE_FILE_NAME)

    suspend fun getFingerprints(): Map<String, List<String>> = withContext(Dispatchers.IO) {
        synchronized(this@DigitalAssetLinksService) {
            readFreshCache() ?: download().also { fingerPrints ->
                if (cacheFingerprintInSeconds != null) {
                    cacheFile.writeText(json.encodeToString(CachedList.serializer(), CachedList(Clock.System.now(), fingerPrints)))
                }
            }
        }
    }

    private fun readFreshCache(): Map<String, List<String>>? {
        val lifetime = cacheFingerprintInSeconds?.seconds ?: return null
        if (!cacheFile.exists()) return null
        val cached = runCatching { json.decodeFromString(CachedList.serializer(), cacheFile.readText()) }.getOrNull()
        return cached?.takeIf { Clock.System.now() - it.timestamp < lifetime }?.fingerPrints
    }

    private fun download(): Map<String, List<String>> {
        val request = Request.Builder()
            .url(System.getProperty(STATEMENTS_URL_PROPERTY, DEFAULT_STATEMENTS_URL))
            .header("User-Agent", userAgent)
            .build()
        val body = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Digital Asset Links statements: HTTP ${response.code}")
            response.body!!.string()
        }
        return json.decodeFromString<List<Link>>(body)
            .groupBy({ it.target.packageName }, { it.target.sha256CertFingerprints })
            .mapValues { (_, fingerPrints) -> fingerPrints.flatten() }
    }

    companion object {
        const val STATEMENTS_URL_PROPERTY = "se.norsazo.share.login.statementsUrl"
        const val DEFAULT_STATEMENTS_URL = "https://www.norsazo.se/.well-known/assetlinks.json"
        private const val CACHE_FILE_NAME = "digital_asset_links.json"
        private val json = Json { ignoreUnknownKeys = true }
        private val client = OkHttpClient()
        private var instance: DigitalAssetLinksService? = null

        /**
         * The one service; made again only when asked for another user agent, context or lifetime.
         */
        @Synchronized
        fun getOrCreate(userAgent: String, context: Context, cacheFingerprintInSeconds: Long?): DigitalAssetLinksService =
            instance?.takeIf {
                it.userAgent == userAgent && it.context == context.applicationContext &&
                    it.cacheFingerprintInSeconds == cacheFingerprintInSeconds
            } ?: DigitalAssetLinksService(userAgent, context.applicationContext, cacheFingerprintInSeconds).also { instance = it }
    }
}
