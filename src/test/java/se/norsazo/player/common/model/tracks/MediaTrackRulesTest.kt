/*
 * Covers the rules on MediaTrack kinds, the alternate-track helpers on Track, and the fallback
 * order of getBestMatchingTextTrack and getBestMatchingAudioTrack. It also checks the analytics
 * metadata JSON built by metaDataJsonString. Most assertions pair a case that matches with one
 * that must not.
 */
package se.norsazo.player.common.model.tracks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import se.norsazo.player.common.model.analytics.metaDataJsonString

class MediaTrackRulesTest {
    @Test
    fun liveAndSimulcastBelongToOneKindEach() {
        val live = MediaTrack.OnDemand("a", isLive = true, durationSeconds = null)
        val simulcast = MediaTrack.Channel("b", simulcast = true, durationSeconds = 90)
        // Live applies only to the on-demand item and simulcast only to the channel.
        assertTrue(live.isMediaLive() && !live.isSimulcast() && !live.isChannel())
        assertTrue(simulcast.isSimulcast() && !simulcast.isMediaLive() && simulcast.isChannel())
        // A null duration reads as 0 ms, and 90 seconds become 90 000 ms.
        assertEquals(0L, live.durationMilliseconds())
        assertEquals(90_000L, simulcast.durationMilliseconds())
        assertTrue(MediaTrack.noMedia.noMedia())
    }

    @Test
    fun alternateHelpersNeedBothTheFlagAndTheRole() {
        assertTrue(Track.AudioTrack("a", 1, "sv-x-ad", isAlternateTrack = true).isAudioDescribedAlternateTrack())
        assertFalse(Track.AudioTrack("a", 512, "sv").isAudioDescribedAlternateTrack())
        assertTrue(Track.VideoTrack("v", 257, isAlternateTrack = true).isSignInterpretedAlternateTrack())
        assertFalse(Track.VideoTrack("v", 1, isAlternateTrack = true).isSignInterpretedAlternateTrack())
    }

    @Test
    fun bestMatchingTracksFallBackInOrder() {
        val off = Track.SubtitleTrack.subtitleOff
        val svCaptions = Track.SubtitleTrack("c", "sv", 64, "Svenska (CC)")
        val en = Track.SubtitleTrack("e", "en", 1, "English")
        // A closed-caption preference accepts any track in its language; the Swedish fallback skips captions
        assertSame(en, getBestMatchingTextTrack("en", 64 or 1024, listOf(off, svCaptions, en)))
        // No German track exists and the Swedish fallback skips captions, so the off entry is what
        // remains.
        assertSame(off, getBestMatchingTextTrack("de", 1, listOf(off, svCaptions, en)))
        // A null language with no off entry in the list gives null.
        assertNull(getBestMatchingTextTrack(null, 1, listOf(svCaptions)))

        val main = Track.AudioTrack("m", 1, "en")
        val described = Track.AudioTrack("d", 512, "sv-x-ad")
        // With no Finnish track, role 512 picks the track carrying that role, and role 1 picks the
        // other. A null language gives null even though a track with role 1 exists.
        assertSame(described, getBestMatchingAudioTrack("fi", 512, listOf(main, described)))
        assertSame(main, getBestMatchingAudioTrack("fi", 1, listOf(main, described)))
        assertNull(getBestMatchingAudioTrack(null, 1, listOf(main, described)))
    }

    @Test
    fun nielsenMetadataHashesTheUserAndLeavesOutUnknowns() {
        val json = metaDataJsonString("user", MMSStatistics("asset", 120, episodeTitle = "Avsnitt"), true)
        // The user id appears as 128 hex characters, a 512-bit digest, rather than as the raw
        // value.
        assertTrue(Regex("\"userid\":\"[0-9a-f]{128}\"").containsMatchIn(json))
        assertTrue(json.contains("\"isautoplay\":\"yes\"") && json.contains("\"title\":\"Avsnitt\""))
        // Unset fields such as the program are left out instead of written empty. With no user,
        // the userid key is absent.
        assertFalse(json.contains("program"))
        assertFalse(metaDataJsonString(null, MMSStatistics(null), false).contains("userid"))
    }
}
