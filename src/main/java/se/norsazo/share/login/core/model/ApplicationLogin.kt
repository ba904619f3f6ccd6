/*
 * Parcelable bundle pairing an app's login entries with its identifying metadata.
 */
package se.norsazo.share.login.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ApplicationLogin(
    val loginData: List<LoginData>,
    val metaData: ApplicationMetaData
) : Parcelable
