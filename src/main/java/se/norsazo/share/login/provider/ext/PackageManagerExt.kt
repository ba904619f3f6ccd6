/*
 * Looks up a package's signing certificates, using signing info on API 28 and later and the legacy
 * signatures field before it; a missing result becomes an empty array.
 */
package se.norsazo.share.login.provider.ext

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build

@Suppress("DEPRECATION")
internal fun PackageManager.getSignatures(packageName: String): Array<out Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    val signingInfo: SigningInfo? = getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo

    when {
        signingInfo == null -> null
        // With several signers, all current signers are returned. Otherwise the certificate
        // history is returned, which covers older rotated certificates.
        signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
        else -> signingInfo.signingCertificateHistory
    }
} else {
    getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
}.orEmpty()
