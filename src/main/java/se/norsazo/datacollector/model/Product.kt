/*
 * Builds the product part of event models: name, version, platform and family come from config,
 * with package-manager fallbacks, plus a fixed SDK name and version. The second getModel derives a
 * copy that carries a new current view and the previous one. It returns the same object when the
 * view is unchanged.
 */
package se.norsazo.datacollector.model

import se.norsazo.datacollector.TrackerConfig
import se.norsazo.datacollector.utils.Logger

class Product(private val config: TrackerConfig, private val log: Logger) {

    /**
     * Config values win; otherwise the name is the package name and the version is
     * versionName.versionCode, e.g. 3.1.0 and 42 give 3.1.0.42. A missing family becomes empty,
     * and any exception is logged and yields null.
     */
    fun getModel(): se.norsazo.data.model.Product? {
        var model: se.norsazo.data.model.Product?

        try {
            val packageInfo =
                config.context.packageManager.getPackageInfo(config.context.packageName, 0)
            val productName = config.productName ?: packageInfo.packageName
            val productVersion = config.productVersion
                ?: "${packageInfo.versionName}.${packageInfo.versionCode}"
            val productPlatform = config.productPlatform
            val productFamily = config.productFamily ?: ""

            model = prepareProduct(productFamily, productName, productVersion, productPlatform)
        } catch (e: Exception) {
            log.error(TAG, "Failed to extract product info from package manager", e)
            model = null
        }

        return model
    }

    /**
     * A null base stays null. When viewId or viewType differs, the previous view defaults to the
     * base's current view, or to empty strings if that is null.
     */
    fun getModel(
        base: se.norsazo.data.model.Product?,
        viewId: String,
        viewType: String,
        prevViewId: String? = null,
        prevViewType: String? = null
    ): se.norsazo.data.model.Product? {
        if (base != null) {
            if (base.viewId != viewId || base.viewType != viewType) {
                return se.norsazo.data.model.Product.Builder()
                    .family(base.family)
                    .name(base.name)
                    .version(base.version)
                    .platform(base.platform)
                    .sdkName(base.sdkName)
                    .sdkVersion(base.sdkVersion)
                    .viewId(viewId)
                    .viewType(viewType)
                    .previousViewId(prevViewId ?: base.viewId ?: "")
                    .previousViewType(prevViewType ?: base.viewType ?: "")
                    .build()
            }
        }
        return base
    }

    private fun prepareProduct(family: String, name: String, version: String, platform: String): se.norsazo.data.model.Product {
        return se.norsazo.data.model.Product.Builder()
            .family(family)
            .name(name)
            .version(version)
            .platform(platform)
            .sdkName(SDK_NAME)
            .sdkVersion(SDK_VERSION)
            .build()
    }

    companion object {
        private const val TAG = "Product"
        private const val SDK_NAME = "data-android"
        private const val SDK_VERSION = "2.0.9.473"
    }
}
