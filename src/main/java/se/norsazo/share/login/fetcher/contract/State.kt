/*
 * Parcelable state that ShareLoginStateHolder saves and restores: an optional current
 * ApplicationMetaData, a list of pending ones, and ApplicationLogin results, all empty by default.
 */
package se.norsazo.share.login.fetcher.contract

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.norsazo.share.login.core.model.ApplicationLogin
import se.norsazo.share.login.core.model.ApplicationMetaData

@Parcelize
internal data class State(
    var current: ApplicationMetaData? = null,
    val pendingRequests: MutableList<ApplicationMetaData> = mutableListOf(),
    val result: MutableList<ApplicationLogin> = mutableListOf(),
) : Parcelable
