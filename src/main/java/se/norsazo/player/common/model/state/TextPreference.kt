/*
 * Describes a preferred text track by optional language and id plus role flags; isClosedCaption
 * tests whether the caption bit is set.
 */
package se.norsazo.player.common.model.state

import androidx.media3.common.C
import se.norsazo.player.common.util.bitwiseContains

data class TextPreference(
    val languageCode: String? = null,
    @C.RoleFlags val roleFlag: Int,
    val id: String? = null,
) {
    val isClosedCaption get() =
        roleFlag.bitwiseContains(C.ROLE_FLAG_CAPTION)
}
