/*
 * Collects the settings a tracker is built from: an Android Context plus mutable options with
 * defaults, and a companion of string and log-level constants to fill them. Being a data class,
 * its equals and hashCode cover all fourteen constructor properties.
 */
package se.norsazo.datacollector

import android.content.Context
import android.util.Log

data class TrackerConfig (
    val context: Context,
    var serverBaseUrl: String = HELIX_PROD_BASE_URL,
    var productFamily: String? = null,
    var productName: String? = null,
    var productVersion: String? = null,
    var productPlatform: String = PLATFORM_ANDROID,
    var activeUserToken: String = "",
    var sessionLength: Int? = null,
    var disableBatching: Boolean = false,
    var logLevel: Int = LOG_LEVEL_ERROR,
    var remoteLogger: RemoteLogger? = null,
    var dryRun: Boolean = false,
    var enableLifecycleEvents: Boolean = false,
    var debug: Boolean = false
) {
    /**
     * Lists every property except context, remoteLogger and debug.
     */
    override fun toString(): String {
        return "TrackerConfig(productFamily=$productFamily,  productName=$productName, productVersion=$productVersion, productPlatform=$productPlatform, activeUserToken=$activeUserToken, serverBaseUrl=$serverBaseUrl, logLevel=$logLevel, dryRun=$dryRun, enableLifecycleEvents=$enableLifecycleEvents, sessionLength=$sessionLength, disableBatching=$disableBatching)"
    }

    companion object {
        const val WEBVIEW_CHANNEL_ID = "svtNativeAndroidJavascriptBridge"

        /**
         * These reuse the android.util.Log priority values, so logLevel can be compared directly
         * with Log constants; the default is LOG_LEVEL_ERROR.
         */
        const val LOG_LEVEL_VERBOSE = Log.VERBOSE
        const val LOG_LEVEL_DEBUG = Log.DEBUG
        const val LOG_LEVEL_WARN = Log.WARN
        const val LOG_LEVEL_ERROR = Log.ERROR

        /**
         * Three server roots: serverBaseUrl defaults to the production one and can be replaced
         * with the stage or dev root.
         */
        const val HELIX_PROD_BASE_URL           = "https://analytics.tracker.example"
        const val HELIX_STAGE_BASE_URL          = "https://analytics-stage.tracker.example"
        const val HELIX_DEV_BASE_URL            = "https://analytics-dev.tracker.example"

        /**
         * Family, product and platform names are plain string constants, and productFamily,
         * productName and productPlatform accept any string, so nothing here limits them to these
         * values.
         */
        const val FAMILY_TEST = "test"
        const val FAMILY_CHILDREN = "barn"
        const val FAMILY_NEWS = "nyheter"
        const val FAMILY_PLAY = "play"
        const val FAMILY_OTHER = "ovrigt"

        const val PRODUCT_OPPETARKIV        = "oppetarkiv"
        const val PRODUCT_NYHETER           = "nyheter"
        const val PRODUCT_BOLIBOMPA         = "bolibompa"
        const val PRODUCT_BARNKANALEN       = "barnkanalen"
        const val PRODUCT_MIXAT             = "mixat"
        const val PRODUCT_SPORT             = "sport"
        const val PRODUCT_SVT_PLAY          = "svtplay"
        const val PRODUCT_MUSIKHJALPEN      = "musikhjälpen"
        const val PRODUCT_DUO               = "duo"
        const val PRODUCT_MELLO             = "mello"

        const val PLATFORM_ANDROID          = "android"
        const val PLATFORM_ANDROIDTV        = "androidtv"
    }
}
