/*
 * Gathers CustomEventValue entries for a video event through chained add calls, with shortcuts
 * that use VideoPlayback's keys; build returns the entries as an array.
 */
package se.norsazo.datacollector

/**
 * Collects the custom values of one video event, in the order they are added.
 */
class VideoEventValuesBuilder(values: Array<CustomEventValue>? = null) {
    /**
     * Copies the given array into a new list, so the caller's array is never changed; null starts
     * an empty list.
     */
    private val values = values?.toMutableList() ?: mutableListOf()

    fun addEventValue(value: CustomEventValue) = apply { values.add(value) }

    /**
     * A null array adds nothing.
     */
    fun addEventValues(values: Array<CustomEventValue>?) = apply { values?.let { this.values.addAll(it) } }

    fun addTTFF(seconds: Double) = addEventValue(CustomEventValue(VideoPlayback.QOE_TTFF_KEY, numericValue = seconds))

    fun addPlayerSubtitle(subtitle: String) = addEventValue(CustomEventValue(VideoPlayback.SUBTITLE_KEY, subtitle))

    fun addPlayerAudio(audio: String) = addEventValue(CustomEventValue(VideoPlayback.AUDIO_KEY, audio))

    /**
     * Returns a new array on each call, so the builder can keep adding after build.
     */
    fun build(): Array<CustomEventValue> = values.toTypedArray()
}
