/*
 * Parses a JSON event string and builds a list of CustomEventValue entries from its optional
 * eventValues array, plus a fixed isWebView marker. It then dispatches to a Tracker method picked
 * by the type field. The content and product sub-objects supply optional ids. Any parse or cast
 * failure is caught and logged through the Logger, so handle never throws.
 */
package se.norsazo.datacollector

import org.json.JSONObject
import se.norsazo.datacollector.utils.Logger

class JsonEvent(val tracker: Tracker, val log: Logger) {

    companion object {
        private val TAG = JsonEvent::class.java.simpleName
    }

    fun handle(json: String) {
        try {
            val obj = JSONObject(json)

            // Core fields
            val type = obj.getString("type")
            val eventName = obj.getString("name")

            // Content
            val content = obj.optJSONObject("content")
            val contentId = content?.optString("id")
            val contentType = content?.optString("type")

            // Product
            val product = obj.optJSONObject("product")
            val viewId = product?.optString("viewId")
            val viewType = product?.optString("viewType")

            // Event values
            val eventValuesArray = obj.optJSONArray("eventValues")
            val eventValues = mutableListOf<CustomEventValue>()

            eventValuesArray?.let {
                for (i in 0 until it.length()) {
                    // A non-object array element throws ClassCastException here, which the outer
                    // catch logs, dropping the whole event.
                    val eventValue = it[i] as JSONObject

                    val key = eventValue.optString("key")
                    val stringValue = eventValue.optString("stringValue", null)
                    // optDouble yields NaN when numericValue is missing or not a number, and
                    // takeUnless turns that into null, so {"key":"a","numericValue":2} gives 2.0
                    // while a missing field gives null.
                    val numericValue = eventValue.optDouble("numericValue").takeUnless { it.isNaN() }

                    if (key != null)
                        eventValues.add(CustomEventValue(key, stringValue, numericValue))
                }
            }

            eventValues.add(CustomEventValue("isWebView", "1"))
            val customValues = eventValues.toTypedArray()

            // Video needs a contentId, and view needs both viewId and viewType; without them
            // nothing is tracked. Any other non-empty type goes to the generic track call.
            when (type) {
                "click" -> tracker.trackClick(eventName, contentId, contentType, *customValues)
                "non-interactive" -> tracker.trackNonInteractive(eventName, *customValues)
                "video" -> if (contentId != null) tracker.trackVideoStartOrCompletion(eventName, contentId, contentType, *customValues)
                "view" -> if (viewId != null && viewType != null) tracker.trackView(eventName, contentId, contentType, viewId, viewType, eventValues = *customValues)
                "heartbeat" -> tracker.heartbeat()
                else -> if (type.isNotEmpty()) tracker.track(type, eventName, contentId, contentType, *customValues)
            }
        } catch (e: Exception) {
            log.error(TAG, "trackGeneric - failed when processing $json", e)
        }
    }
}
