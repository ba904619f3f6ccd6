/*
 * Parcelable app identity: required package name, optional label defaulting to null.
 */
package se.norsazo.share.login.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ApplicationMetaData(
    val appLabel: String? = null,
    val packageName: String
) : Parcelable
