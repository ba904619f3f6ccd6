/*
 * Parses a JSON video event string and maps its type and subtype strings to enums. It collects
 * custom values plus an isWebView marker, converts them with VideoEventValuesBuilder and hands
 * everything to Tracker.trackVideo. Missing required fields or an unknown type throw inside the
 * try and are logged instead of propagated.
 */
package se.norsazo.datacollector

import org.json.JSONObject
import se.norsazo.datacollector.utils.Logger

internal class JsonVideoEvent(val tracker: Tracker, val log: Logger) {
    companion object {
        private val TAG = JsonVideoEvent::class.java.simpleName
    }

    fun handle(json: String) {
        try {
            val obj = JSONObject(json)

            val type = VideoEventType.fromString(obj.getString("type")) ?: throw IllegalArgumentException("Unable to parse VideoEventType from JSON.")
            val subtype = VideoEventSubType.fromString(obj.optString("subtype"))
            val playbackId = obj.getString("playbackId")
            val contentId = obj.getString("contentId")
            // getLong throws when currentPosition is absent or not numeric, which aborts the
            // event, while isLive defaults to false when absent.
            val currentPosition = obj.getLong("currentPosition")
            val isLive = obj.optBoolean("isLive", false)

            val eventValuesArray = obj.optJSONArray("eventValues")
            val eventValues = mutableListOf<CustomEventValue>()

            eventValuesArray?.let {
                for (i in 0 until it.length()) {
                    val eventValue = it[i] as JSONObject

                    val key = eventValue.optString("key")
                    val stringValue = eventValue.optString("stringValue", null)
                    val numericValue = eventValue.optDouble("numericValue").takeUnless { it.isNaN() }

                    // Entries with neither a string nor a numeric value are skipped, since
                    // CustomEventValue.toProto throws when both are null.
                    if (key != null && (stringValue != null || numericValue != null))
                        eventValues.add(CustomEventValue(key, stringValue, numericValue))
                }
            }

            eventValues.add(CustomEventValue("isWebView", "1"))
            val customValues = eventValues.toTypedArray()

            val eventValuesAsVideoValues = VideoEventValuesBuilder(customValues).build()
            tracker.trackVideo(type, subtype, currentPosition, playbackId, contentId, isLive, *eventValuesAsVideoValues)

        } catch (e: Exception) {
            log.error(TAG, "trackGeneric - failed when processing $json", e)
        }
    }
}
