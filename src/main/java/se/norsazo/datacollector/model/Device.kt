/*
 * Describes the running Android device for the data model: maker and model, a phone, tablet or tv
 * subtype, OS name and version, plus the app's install and update times. The model is built
 * lazily, once per instance. The subtype is computed once and cached in Preferences under a fixed
 * key, so later instances read it back instead of measuring the screen again.
 */
package se.norsazo.datacollector.model

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import se.norsazo.data.model.Hardware
import se.norsazo.data.model.OperatingSystem
import se.norsazo.data.model.Software
import se.norsazo.datacollector.TrackerConfig
import kotlin.math.pow
import kotlin.math.sqrt

class Device(private val config: TrackerConfig, val preferences: Preferences) {

    val model: se.norsazo.data.model.Device by lazy {
        se.norsazo.data.model.Device.Builder()
            .hardware(
                Hardware.Builder()
                    .manufacturer(Build.MANUFACTURER)
                    .platform(Build.MODEL)
                    .subType(getType())
                    .build()
            )
            .os(
                OperatingSystem.Builder()
                    .name(osName(Build.VERSION.CODENAME))
                    .version(Build.VERSION.RELEASE)
                    .build()
            )
            .software(
                Software.Builder()
                    .type("svt-application")
                    .build()
            )
            .build()
    }

    /**
     * On the first call the subtype is measured and stored; if measuring throws, "unknown" is
     * stored instead, so a failure is remembered too and is not retried.
     */
    private fun getType(): String {
        var value = preferences.getString(DEVICE_TYPE_KEY, "")

        if (value.isEmpty()) {
            value = "unknown"
            try {
                value = calculateType(config.context)
            } catch (e: Exception) {
                // Falls back to "unknown"
            }

            preferences.saveString(DEVICE_TYPE_KEY, value)
        }

        return value
    }

    private fun calculateType(context: Context): String {
        // The platform setting alone decides tv; every other platform is classified by its
        // physical screen size.
        return if (config.productPlatform == "androidtv") {
            return "tv"
        } else {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            display.getRealMetrics(metrics)
            val defaultMetrics = Resources.getSystem().displayMetrics
            // Real pixel counts divided by the system dpi give inches; e.g. 1080x2340 px at 440
            // dpi gives about 2.45 by 5.32 inches, a 5.86-inch diagonal, which is under 7, so
            // phone.
            val x = (metrics.widthPixels / defaultMetrics.xdpi).toDouble()
            val y = (metrics.heightPixels / defaultMetrics.ydpi).toDouble()
            val screenInches = sqrt(x.pow(2.0) + y.pow(2.0))
            if (screenInches < 7.0) {
                "phone"
            } else {
                "tablet"
            }
        }
    }

    /**
     * Release builds report the codename REL and map to android; preview builds report their own
     * codename, which is used as the OS name.
     */
    private fun osName(name: String): String {
        return if (name.startsWith("REL")) {
            // released version
            "android"
        } else {
            // dev version
            Build.VERSION.CODENAME
        }
    }

    /**
     * Both install-time getters return epoch milliseconds from PackageInfo, or 0 when the package
     * lookup throws.
     */
    fun getFirstInstall(): Long {
        val context = config.context
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: Exception) {
            0L
        }
    }

    fun getLastUpdate(): Long {
        val context = config.context
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (e: Exception) {
            0L
        }
    }

    companion object {
        private const val DEVICE_TYPE_KEY = "device_type_key"
    }
}
