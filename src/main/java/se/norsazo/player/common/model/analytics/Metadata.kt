/*
 * Builds analytics metadata for a played asset and serializes it to JSON. The user id is reduced
 * to a lowercase SHA-512 hex string before it is stored. Content type, premium flag, plugin
 * version and player name are fixed strings, and only autoEnd changes the autoplay field.
 */
package se.norsazo.player.common.model.analytics

import kotlinx.serialization.Serializable
import java.security.MessageDigest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import se.norsazo.player.common.model.tracks.MMSStatistics
import se.norsazo.player.common.util.jsonSerializer

@Serializable
internal data class Metadata(
    val userid: String?,
    val type: String,
    val assetid: String,
    val length: Long?,
    val program: String?,
    val title: String?,
    val ispremiumcontent: String,
    val isautoplay: String,
    val plugv: String,
    val playerv: String,
)

/**
 * One instance is shared by every sha512 call. digest(input) finishes and resets it on each call.
 */
val MESSAGE_DIGEST: MessageDigest = MessageDigest.getInstance("SHA-512")

internal fun metadata(
    userId: String?,
    mmsStatistics: MMSStatistics,
    autoEnd: Boolean,
): Metadata {
    // The user id is only reported as a SHA-512 hex digest
    val id =
        userId?.let {
            userId.toByteArray().let {
                it.sha512().toHexString()
            }
        }
    /**
     * Arguments are positional and must follow the constructor's field order. A null assetId
     * becomes "", while length, program and title stay null.
     */
    return Metadata(
        id,
        "content",
        mmsStatistics.assetId.orEmpty(),
        mmsStatistics.length,
        mmsStatistics.programTitle,
        mmsStatistics.episodeTitle,
        "no",
        if (autoEnd) "yes" else "no",
        "2.18.7",
        "Exoplayer",
    )
}

fun playJsonString(channelname: String) = Json.encodeToString(Play(channelname))

fun metaDataJsonString(
    userId: String?,
    playable: MMSStatistics,
    autoEnd: Boolean,
) = jsonSerializer.encodeToString(metadata(userId, playable, autoEnd))

fun ByteArray.sha512(): ByteArray = MESSAGE_DIGEST.digest(this)

/**
 * Writes each byte as two lowercase hex digits, so -1 becomes "ff". A 64-byte SHA-512 digest
 * therefore becomes 128 characters.
 */
fun ByteArray.toHexString() = joinToString("") { "%02x".format(it) }
