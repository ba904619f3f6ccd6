/*
 * Lets an app supply login data and decides whether a calling package may receive it. The decision
 * compares the package's certificate fingerprints with those fetched through
 * DigitalAssetLinksService. The app registers one implementation through the companion, and
 * internal code later retrieves it; retrieving before registering throws. Cache lifetime and the
 * validation bypass are overridable defaults.
 */
package se.norsazo.share.login.provider.service

import android.content.Context
import se.norsazo.share.login.core.model.LoginData
import se.norsazo.share.login.provider.ext.getSignatures
import se.norsazo.share.login.provider.ext.toCertSha256
import kotlin.time.Duration.Companion.days

interface ShareLoginProvider {
    fun userAgent(): String
    fun getLoginData(): List<LoginData>
    /**
     * Two days, or 172800 seconds, passed to the service as its fingerprint cache lifetime.
     */
    fun getCacheFingerPrintInSeconds(): Long? = 2.days.inWholeSeconds
    fun getIgnoreValidation(): Boolean = false

    // Accepts the caller when one of its signing certificates is listed in the digital asset links
    suspend fun validateRequest(packageName: String?, context: Context): Boolean {
        val packageManager = context.packageManager
        val digitalAssetLinksService =
            DigitalAssetLinksService.getOrCreate(
                userAgent = userAgent(),
                context = context,
                cacheFingerprintInSeconds = getCacheFingerPrintInSeconds(),
            )
        // The service is obtained before this check, so even a null package leads to its creation.
        if (packageName == null) return false

        val callingPackageFingerPrint =
            packageManager
                .getSignatures(packageName)
                .map { signature ->
                    signature.toCertSha256()
                }.toSet()

        // Upper-casing matches toCertSha256 output. A package without an entry yields an empty
        // list and so fails unless validation is ignored.
        val fingerPrints =
            digitalAssetLinksService.getFingerprints()[packageName]
                .orEmpty()
                .map { it.uppercase() }

        // The ignore flag is read only after signatures and fingerprints are fetched, so those
        // lookups run even when validation is bypassed.
        return getIgnoreValidation() || fingerPrints.intersect(callingPackageFingerPrint).isNotEmpty()
    }

    companion object {
        private var provider: ShareLoginProvider? = null

        @JvmStatic
        fun setCredentialsProvider(provider: ShareLoginProvider) {
            // Shares the companion monitor with getCredentialsProvider, so a reader sees a
            // completed registration.
            synchronized(this) {
                ShareLoginProvider.provider = provider
            }
        }

        internal fun getCredentialsProvider(): ShareLoginProvider {
            synchronized(this) {
                return provider ?: throw IllegalArgumentException(
                    "ShareLoginProvider.setCredentialsProvider should be called onCreate during app creation",
                )
            }
        }
    }
}
