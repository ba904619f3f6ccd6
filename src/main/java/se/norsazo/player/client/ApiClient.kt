/*
 * Fetches JSON from the video API with the given OkHttpClient and decodes it into Video,
 * MediaLocation and MediaResolved; every call blocks its thread.
 */
package se.norsazo.player.client

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import se.norsazo.player.common.util.getJsonSerializer
import se.norsazo.player.settings.ApiEnvironment

/**
 * Blocking calls to the video API. An answer that is not a success gives null; a failing connection
 * throws NetworkErrorException.
 */
class ApiClient(val okHttpClient: OkHttpClient, private val apiEnvironment: ApiEnvironment) {

    @Throws(IOException::class)
    fun getVideo(svtId: String): Video? = get(apiEnvironment.videoApiUrl() + svtId)?.let { Video.fromJsonString(it) }

    @Throws(IOException::class)
    fun getMediaLocation(resolveUrl: String?): MediaLocation? =
        resolveUrl?.let { get(it) }?.let { getJsonSerializer().decodeFromString(MediaLocation.serializer(), it) }

    @Throws(IOException::class)
    fun getResolvedMediaLocations(video: String?, audioDescribed: String?, signInterpreted: String?): MediaResolved =
        MediaResolved(getMediaLocation(video), getMediaLocation(audioDescribed), getMediaLocation(signInterpreted))

    private fun get(url: String): String? {
        val request = Request.Builder().url(url).build()
        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: IOException) {
            // Only failures of execute are wrapped; an IOException while reading the body reaches
            // the caller unwrapped.
            throw NetworkErrorException(e)
        }
        // use closes the response in every case; an unsuccessful status or a missing body gives
        // null.
        return response.use { if (it.isSuccessful) it.body?.string() else null }
    }
}
