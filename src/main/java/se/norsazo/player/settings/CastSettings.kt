package se.norsazo.player.settings

/**
 * Sent to the cast receiver with each load.
 */
data class CastSettings(
    val svtDomain: String? = null,
    val client: String? = null,
    val subSite: String? = null,
    val launchAppName: String? = null,
)
