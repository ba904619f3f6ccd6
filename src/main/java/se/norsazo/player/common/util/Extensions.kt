/*
 * Converts track role bit flags to kind names and back for video, text and audio, and maps audio
 * kinds to and from suffixed language codes. Lookups use bitwiseContains, so the order inside each
 * when decides the result for multi-bit flags, and unknown input falls back to the main role or
 * Original.
 */
package se.norsazo.player.common.util

import java.util.Locale

import se.norsazo.player.common.model.state.AudioPreference
import se.norsazo.player.common.model.tracks.AvailableTracks

/**
 * Titlecases the first character with the default locale, and only when it is lowercase.
 */
fun String.capitalize(): String {
    var string = this
    if (length > 0) {
        string =
            this[0].let {
                if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
            } + substring(1)
    }

    return string
}

/**
 * True when every bit of other is set in this: 0b0110 contains 0b0010 but not 0b1000.
 */
infix fun Int.bitwiseContains(other: Int): Boolean {
    return this.bitwiseUnion(other) == this
}

/**
 * The receiver is the tested side: true when all its bits lie within ROLE_FLAG_MAIN or
 * ROLE_FLAG_OFF, so 0 counts as main.
 */
fun Int.bitwiseIsMain(): Boolean {
    return AvailableTracks.ROLE_FLAG_MAIN bitwiseContains this ||
            AvailableTracks.ROLE_FLAG_OFF bitwiseContains this
}

/**
 * Keeps the text before the first hyphen, so "sv-x-ad" gives "sv"; null gives "sv".
 */
fun String?.toLanguageCode(): String {
    return this?.split("-")?.get(0) ?: "sv"
}

/*
VIDEO
 */
fun videoRoleToKind(flag: Int): String {
    return when {
        // Flags inside main or off become Original before the sign bit is checked.
        flag.bitwiseIsMain() -> "Original"
        flag bitwiseContains AvailableTracks.ROLE_FLAG_SIGN -> "SignInterpreted"
        else -> "Original"
    }
}

fun String.videoKindToRole(): Int {
    return when {
        this.contentEquals("Original", ignoreCase = true) -> AvailableTracks.ROLE_FLAG_MAIN
        this.contentEquals("SignInterpreted", ignoreCase = true) -> AvailableTracks.ROLE_FLAG_SIGN
        else -> AvailableTracks.ROLE_FLAG_MAIN
    }
}

/*
TEXT
 */

fun Int.textRoleToKind(): String {
    return when {
        this.bitwiseIsMain() -> "OpenCaptions"
        this bitwiseContains AvailableTracks.ROLE_FLAG_CAPTION -> "ClosedCaptions"
        else -> "OpenCaptions"
    }
}

fun String.textKindToRole(): Int {
    return when {
        this.contentEquals("OpenCaptions", ignoreCase = true) -> AvailableTracks.ROLE_FLAG_MAIN
        this.contentEquals("ClosedCaptions", ignoreCase = true) -> AvailableTracks.ROLE_FLAG_CAPTION
        else -> AvailableTracks.ROLE_FLAG_MAIN
    }
}

/*
AUDIO
 */
fun audioRoleToKind(flag: Int): String {
    return when {
        flag.bitwiseIsMain() -> "Original"
        // Order matters: a flag with both dub and describes-video bits gives SpokenCaptions, and
        // either the enhanced-dialog or the alternate bit alone gives EnhancedDialogue.
        flag bitwiseContains AvailableTracks.ROLE_FLAG_DUB -> "SpokenCaptions"
        flag bitwiseContains AvailableTracks.ROLE_FLAG_DESCRIBES_VIDEO -> "AudioDescribed"
        flag bitwiseContains AvailableTracks.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY ||
        flag bitwiseContains AvailableTracks.ROLE_FLAG_ALTERNATE -> "EnhancedDialogue"
        else -> "Original"
    }
}

fun String.audioKindToRole(): Int {
    return when {
        this.contentEquals("Original", ignoreCase = true) -> AvailableTracks.ROLE_FLAG_MAIN
        this.contentEquals("SpokenCaptions", ignoreCase = true) -> AvailableTracks.ROLE_FLAG_DUB
        this.contentEquals("AudioDescribed", ignoreCase = true) -> AvailableTracks.ROLE_FLAG_DESCRIBES_VIDEO
        this.contentEquals("EnhancedDialogue", ignoreCase = true) ->
            AvailableTracks.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY or AvailableTracks.ROLE_FLAG_ALTERNATE
        else -> AvailableTracks.ROLE_FLAG_MAIN
    }
}

/**
 * A null code fails every test, and so does a suffix not listed here such as "sv-x-foo"; both give
 * Original.
 */
fun audioRoleToKind(preference: AudioPreference): String {
    return when {
        // A plain language code without extension is the original track
        preference.languageCode?.contains("-") == false -> "Original"
        preference.languageCode?.contains("-x-tal") == true -> "SpokenCaptions"
        preference.languageCode?.contains("-x-ad") == true -> "AudioDescribed"
        preference.languageCode?.contains("-x-tydligaretal") == true -> "EnhancedDialogue"
        else -> "Original"
    }
}

fun String.audioKindToLanguageCode(languageCode: String): String {
    // Matching is case-sensitive, unlike audioKindToRole; an unknown kind returns "sv" and drops
    // languageCode. "AudioDescribed" with "sv" gives "sv-x-ad", which audioRoleToKind(preference)
    // reads back as AudioDescribed.
    return when (this) {
        "Original" -> languageCode
        "SpokenCaptions" ->
            languageCode + "-x-tal"
        "AudioDescribed" ->
            languageCode + "-x-ad"
        "EnhancedDialogue" ->
            languageCode + "-x-tydligaretal"
        else -> "sv"
    }
}

/**
 * Clears other's bits: 0b0111 bitwiseExclude 0b0010 gives 0b0101.
 */
infix fun Int.bitwiseExclude(other: Int): Int {
    return this and (other.inv())
}

infix fun Int.bitwiseUnion(other: Int): Int {
    return this or other
}

/**
 * Null counts as false.
 */
fun Boolean?.toInt() = if (this == true) 1 else 0
