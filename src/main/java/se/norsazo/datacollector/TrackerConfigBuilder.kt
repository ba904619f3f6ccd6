/*
 * Fills a TrackerConfig through chained setters that each return the builder; build hands out a
 * copy of that config.
 */
package se.norsazo.datacollector

import android.content.Context

class TrackerConfigBuilder(context: Context) {
    /**
     * Keeps the application context when there is one, so the config does not hold on to an
     * activity passed in; falls back to the given context when applicationContext is null.
     */
    private val config = TrackerConfig(context.applicationContext ?: context)

    fun setServerBaseUrl(serverBaseUrl: String) = apply { config.serverBaseUrl = serverBaseUrl }

    fun setProduct(family: String, name: String, version: String) = apply {
        config.productFamily = family
        config.productName = name
        config.productVersion = version
    }

    /**
     * logLevel is one of TrackerConfig's LOG_LEVEL_* values.
     */
    fun setLogging(debug: Boolean, logLevel: Int) = apply {
        config.debug = debug
        config.logLevel = logLevel
    }

    fun enableLifecycleEvents(enable: Boolean) = apply { config.enableLifecycleEvents = enable }

    /**
     * Later setter calls change only the builder's config, not the copies already returned.
     */
    fun build(): TrackerConfig = config.copy()
}
