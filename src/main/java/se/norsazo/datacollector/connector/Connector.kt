/*
 * Derives the events endpoint from a base URL and posts request bodies asynchronously through a
 * shared OkHttp client, logging the outcome. sendEvent does nothing here and is meant for
 * subclasses. sendVideoEvent builds a body for a single video event and sends it, adding a token
 * header when the event carries a user id.
 */
package se.norsazo.datacollector.connector

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import se.norsazo.data.model.Event
import se.norsazo.data.model.VideoEvent
import se.norsazo.datacollector.utils.Logger

open class Connector(baseUrl: String, var log: Logger) {

  private val httpClient = OkHttp.client
  var url = ""

  init {
    updateUrl(baseUrl)
  }

  /**
   * Drops one trailing slash before appending "/events", so "base/" and "base" both become
   * "base/events".
   */
  fun updateUrl(baseUrl: String) {
    url =
        (if (baseUrl.endsWith('/')) baseUrl.substringBeforeLast('/') else baseUrl) + "/events"
    log.debug(TAG, "updated helix url $url")
  }

  open fun sendEvent(event: Event) {
    // no-op by default, subclasses override
  }

  /**
   * enqueue does not block. A network failure is only logged and never retried, and every HTTP
   * status, including error codes, reaches onResponse and is logged at debug level.
   */
  internal fun send(body: RequestBody, headers: List<Pair<String, String>>) {
    val request =
        Request.Builder()
            .url(url)
            .post(body)
    headers.forEach { request.addHeader(it.first, it.second) }
    httpClient
        .newCall(request.build())
        .enqueue(
            object : Callback {
              override fun onFailure(call: Call, ioException: IOException) {
                log.error(TAG, "Failed to send events to $url", ioException)
              }

              override fun onResponse(call: Call, response: Response) {
                log.debug(
                    TAG,
                    "uploading 1 event. contentType: ${body.contentType()}" +
                        " contentLength: ${body.contentLength()} response: $response")
                // Closing the response releases the connection.
                response.close()
              }
            },
        )
  }

  /**
   * The body builder clears userId, so the token travels only in this header.
   */
  fun sendVideoEvent(event: VideoEvent) {
    val noHeaders = emptyList<Pair<String, String>>()
    // An empty user id sends no header.
    val headers =
        if ("" != event.userId) noHeaders + Pair("X-Helix-Token", event.userId) else noHeaders
    val body = EventSeqToRequestBody.videoEventToRequestBody(event)
    send(body, headers)
  }

  companion object {
    private const val TAG = "Connector"
  }
}
