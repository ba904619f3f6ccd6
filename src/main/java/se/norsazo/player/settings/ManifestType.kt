/*
 * Models streaming manifest formats as string-keyed types. The HLS and DASH variants are
 * predefined constants, and any other string becomes an UnknownManifestType.
 * createManifestTypeFromString matches a raw, possibly null string exactly against the known
 * constants, so "dash" yields DASH and "smooth" yields a new UnknownManifestType("smooth"); null
 * matches nothing and yields an unknown holding an empty string. The companion sets rank which
 * formats to prefer for live and on-demand playback.
 */
package se.norsazo.player.settings

interface ManifestType {
    val manifestString: String
    class HlsManifestType(override val manifestString: String) : ManifestType {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Equality depends on the string alone, whatever the class: this equals any
            // ManifestType, whether HLS, DASH or unknown, that has the same manifestString.
            // hashCode hashes that same string, so hashed sets and maps agree with equals.
            return other is ManifestType && manifestString == other.manifestString
        }
        override fun hashCode() = manifestString.hashCode()

        companion object {
            val HLS_CMAF_FULL = HlsManifestType("hls-cmaf-full")
            val HLS_TS_AVC = HlsManifestType("hls-ts-avc")
            val HLS = HlsManifestType("hls")
        }
    }

    class DashManifestType(override val manifestString: String) : ManifestType {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Same string-only rule as the HLS type, so an HLS and a DASH instance carrying the
            // same string compare equal.
            return other is ManifestType && manifestString == other.manifestString
        }
        override fun hashCode() = manifestString.hashCode()

        companion object {
            val DASH_HB_AVC = DashManifestType("dash-hb-avc")
            val DASH_HBBTV_AVC = DashManifestType("dash-hbbtv-avc")
            val DASH_AVC = DashManifestType("dash-avc")
            val DASH_HBBTV = DashManifestType("dash-hbbtv")
            val DASH = DashManifestType("dash")
            val DASHHBBTV = DashManifestType("dashhbbtv")
            val DASH_FULL = DashManifestType("dash-full")
        }
    }

    /**
     * Keeps the default identity equality, so two separately created unknowns with the same string
     * are not equal to each other.
     */
    class UnknownManifestType(override val manifestString: String) : ManifestType

    companion object {
        /**
         * setOf keeps insertion order, so iterating walks from most preferred (DASH_FULL) to least
         * preferred (HLS); entries with equal strings would collapse into one.
         */
        val preferredLiveManifestPriorityList = setOf(
            DashManifestType.DASH_FULL,
            DashManifestType.DASH,
            DashManifestType.DASHHBBTV,
            HlsManifestType.HLS,
        )

        /**
         * Same ranking as the live set but without DASHHBBTV.
         */
        val preferredVodManifestPriorityList = setOf(
            DashManifestType.DASH_FULL,
            DashManifestType.DASH,
            HlsManifestType.HLS,
        )
    }
}

/**
 * The known type whose manifestString equals the given string, else an UnknownManifestType.
 */
fun createManifestTypeFromString(manifestString: String?): ManifestType =
    listOf(
        ManifestType.HlsManifestType.HLS_CMAF_FULL,
        ManifestType.HlsManifestType.HLS_TS_AVC,
        ManifestType.HlsManifestType.HLS,
        ManifestType.DashManifestType.DASH_HB_AVC,
        ManifestType.DashManifestType.DASH_HBBTV_AVC,
        ManifestType.DashManifestType.DASH_AVC,
        ManifestType.DashManifestType.DASH_HBBTV,
        ManifestType.DashManifestType.DASH,
        ManifestType.DashManifestType.DASHHBBTV,
        ManifestType.DashManifestType.DASH_FULL,
    ).find { it.manifestString == manifestString } ?: ManifestType.UnknownManifestType(manifestString ?: "")
