/*
 * name() returns "video" and "audio" exactly as written, in lowercase.
 */
package se.norsazo.player.service

/**
 * The name is used as the query key of a codec in manifest requests.
 */
enum class CodecType {
    video,
    audio
}
