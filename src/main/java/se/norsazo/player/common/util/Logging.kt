/*
 * Forwards to android.util.Log at debug, info, warning and error level; debug without a tag uses
 * "Player".
 */
package se.norsazo.player.common.util

import android.util.Log

private const val DEFAULT_TAG = "Player"

fun debug(tag: String, msg: String) {
    Log.d(tag, msg)
}

fun debug(msg: String) = debug(DEFAULT_TAG, msg)

fun info(tag: String, msg: String) {
    Log.i(tag, msg)
}

fun warn(tag: String, msg: String) {
    Log.w(tag, msg)
}

fun logError(tag: String, msg: String) {
    Log.e(tag, msg)
}
