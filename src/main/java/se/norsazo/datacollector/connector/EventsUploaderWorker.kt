package se.norsazo.datacollector.connector

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import okhttp3.Request
import se.norsazo.data.model.Event

/**
 * Background upload job for events cached by [BatchingAndPersistingConnector].
 *
 * It goes through the content of the cache folder and tries to upload everything. If the upload
 * succeeds or is rejected with a 4xx it removes the files, else it will retry. Events with a
 * timestamp older than a week are not uploaded and their files are removed.
 */
class EventsUploaderWorker(private var context: Context, workerParams: WorkerParameters) :
    Worker(
        context,
        workerParams) {

  override fun doWork(): Result {
    return try {
      // A missing path gives File(null), which throws; the catch turns that into a retry.
      val cacheFolder = File(inputData.getString(CACHE_ABSOLUTE_PATH_KEY))
      val files = cacheFolder.listFiles()
      val nowInSecs = System.currentTimeMillis() / 1000

      OkHttp.productName = inputData.getString(PRODUCT_NAME) ?: ""

      val helixUrl = inputData.getString(URL) ?: ""
      // A file that can't be decoded, e.g. one cut short when the process died mid-write, would
      // fail every run, so it is removed.
      val allCachedEvents = files.mapNotNull { c ->
        val bytes = c.readBytes()
        runCatching { Pair(c, Event.ADAPTER.decode(bytes)) }.onFailure { c.delete() }.getOrNull()
      }
      val allEvents = allCachedEvents.map { it.second }
      // Events older than seven days are not uploaded, but their files stay in fileToRemove and
      // are deleted at the end.
      val recentEvents = allEvents.filter { e -> nowInSecs - e.time.epochSecond < SEVEN_DAYS_IN_SECONDS }

      // One request per distinct userId, so each request carries at most one token.
      val eventsToHelix = recentEvents.groupBy { e -> e.client.userId }
      val fileToRemove = allCachedEvents.groupBy({ e -> e.second.client.userId }, { e -> e.first })

      // Each sent group's files are removed from this map. The entries left at the end belong only
      // to stale events.
      var remainingFiles = fileToRemove.toMutableMap()
      eventsToHelix.forEach { (token: String, events: List<Event>) ->
        val body = EventSeqToRequestBody.eventsToRequestBody(events)
        // Events without a user token are sent without the token header
        val req = Request.Builder().url(helixUrl).post(body)
        if (token != "") {
          req.addHeader("X-Helix-Token", token)
        }
        val response = OkHttp.client.newCall(req.build()).execute()
        val msg =
            "uploading ${events.size} events. contentType: ${body.contentType()}" +
                " contentLength: ${body.contentLength()} response: $response"

        if (response.isSuccessful) {
          Log.d(TAG, msg)
        } else {
          Log.e(TAG, msg)
        }
        // 2xx or 4xx deletes the files, since a 4xx would fail again. Any other code retries the
        // whole job. Groups already sent were deleted and are not resent.
        val shouldDeleteFrom4xx = response.isSuccessful || (400..499).contains(response.code)
        // Closing the body releases the connection.
        response.body?.close()
        if (!shouldDeleteFrom4xx) {
          return Result.retry()
        }
        removeSentFiles(remainingFiles, token)
      }

      deleteFiles(remainingFiles.values.flatten())

      Result.success()
    } catch (e: Exception) {
      Log.w(TAG, "failed to upload, got exception ${e.message ?: ""}")
      Result.retry()
    }
  }

  private fun removeSentFiles(fileToRemove: MutableMap<String, List<File>>, tokenHeader: String) {
    val files = fileToRemove[tokenHeader]
    if (files != null) {
      deleteFiles(files)
    }
    fileToRemove.remove(tokenHeader)
  }

  private fun deleteFiles(fileList: List<File>) {
    try {
      fileList.forEach { c -> c.delete() }
    } catch (e: Exception) {
      // safe to ignore
    }
  }

  companion object {
    val TAG = "s.d.c.EventsUploaderWorker"
    const val URL = "helix-url"
    const val PRODUCT_NAME = "pr-name"
    const val CACHE_ABSOLUTE_PATH_KEY = "c_a_p_k"
    /**
     * 604800 seconds.
     */
    const val SEVEN_DAYS_IN_SECONDS: Long = 60 * 60 * 24 * 7
  }
}
