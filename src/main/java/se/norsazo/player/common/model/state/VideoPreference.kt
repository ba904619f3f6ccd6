/*
 * Describes a wanted video track by its role flag bits and an optional id. mainTrack is the
 * default preference, carrying only ROLE_FLAG_MAIN and no id.
 */
package se.norsazo.player.common.model.state

import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.util.bitwiseContains
import se.norsazo.player.common.util.bitwiseIsMain

data class VideoPreference(val roleFlag: Int, val id: String? = null) {
    val isSignInterpreted: Boolean
        get() = roleFlag.bitwiseContains(AvailableTracks.ROLE_FLAG_SIGN)
    val isMainTrack: Boolean
        get() = roleFlag.bitwiseIsMain()

    companion object {
        val mainTrack = VideoPreference(roleFlag = AvailableTracks.ROLE_FLAG_MAIN)
    }
}
