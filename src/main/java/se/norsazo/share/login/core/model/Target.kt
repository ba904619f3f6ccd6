/*
 * Holds one serializable target: a namespace, package name and SHA-256 certificate fingerprint
 * list, stored under snake_case field names.
 */
package se.norsazo.share.login.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Target(
    val namespace: String,
    @SerialName("package_name")
    val packageName: String,
    @SerialName("sha256_cert_fingerprints")
    val sha256CertFingerprints: List<String>
)
