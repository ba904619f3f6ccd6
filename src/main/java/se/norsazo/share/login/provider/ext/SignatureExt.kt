/*
 * Produces the fingerprint strings that ShareLoginProvider compares against digital asset link
 * entries.
 */
package se.norsazo.share.login.provider.ext

import android.content.pm.Signature

import java.security.MessageDigest

// Colon-separated, upper-case hex SHA-256 of the signing certificate
internal fun Signature.toCertSha256(): String {
    val md = MessageDigest.getInstance("SHA256")
    md.update(this.toByteArray())

    val hexString = StringBuilder()

    md.digest().forEachIndexed { index, byte ->
        if (index != 0) hexString.append(":")
        // Masking with 0xFF removes sign extension, so byte -1 gives "ff" rather than "ffffffff".
        val appendString = Integer.toHexString(0xFF and byte.toInt())
        // Pads single-digit values, so 0x0a becomes "0a" and every byte takes two characters.
        if (appendString.length == 1) hexString.append("0")
        hexString.append(appendString)
    }

    return hexString.toString().uppercase()
}
