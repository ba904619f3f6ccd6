package se.norsazo.datacollector

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Passed to an activity as the intent extra "se.norsazo.datacollector.Referrer"; see ReferrerHandler.
 */
@Parcelize
data class Referrer(
    val url: String,
    val medium: String,
    val source: String,
    val campaign: String,
    val term: String,
    val content: String,
    val clickid: String
) : Parcelable
