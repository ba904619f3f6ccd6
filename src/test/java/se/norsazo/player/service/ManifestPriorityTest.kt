/*
 * Checks how manifest formats are chosen. getManifestPriorityList picks between a lone HLS entry
 * and the live and on-demand priority lists. mediaMimeType takes the first available format in
 * priority order. getFromPriorityList picks a VideoReference by priority, limited to references
 * that fit the track's mime type.
 */
package se.norsazo.player.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.norsazo.player.client.VideoReference
import se.norsazo.player.client.getFromPriorityList
import se.norsazo.player.common.model.tracks.MediaTrack.MediaMimeType
import se.norsazo.player.settings.ManifestType
import se.norsazo.player.settings.ManifestType.DashManifestType
import se.norsazo.player.settings.ManifestType.HlsManifestType

@RunWith(RobolectricTestRunner::class)
class ManifestPriorityTest {
    private val live = ManifestType.preferredLiveManifestPriorityList
    private val vod = ManifestType.preferredVodManifestPriorityList

    @Test
    fun priorityListFollowsDrmLiveAndVodReferences() {
        // When the first flag is set the list is HLS alone. Otherwise the live list is used,
        // unless the third flag is true and the second false, which gives the on-demand list.
        assertEquals(setOf(HlsManifestType.HLS), getManifestPriorityList(true, false, true))
        assertEquals(live, getManifestPriorityList(false, true, true))
        assertEquals(live, getManifestPriorityList(false, false, false))
        assertEquals(vod, getManifestPriorityList(false, false, true))
    }

    @Test
    fun mimeTypeIsTheFirstAvailableFormatInPriorityOrder() {
        // The default on-demand order puts DASH before HLS. When only dash-avc is available it
        // falls outside the list, and the result falls back to HLS.
        assertTrue(mediaMimeType(false, false, true, listOf("hls", "dash")).isDash())
        assertTrue(mediaMimeType(true, false, true, listOf("hls", "dash")).isHls())
        assertTrue(mediaMimeType(false, false, true, listOf("dash-avc")).isHls())
        val hlsFirst = setOf(HlsManifestType.HLS, DashManifestType.DASH)
        assertTrue(mediaMimeType(false, false, true, listOf("dash", "hls"), vodManifestPriority = hlsFirst).isHls())
    }

    @Test
    fun referenceIsChosenByPriorityThenByTheTrackType() {
        val references = listOf(VideoReference("h", "hls"), VideoReference("d", "dash"), VideoReference("f", "dash-full"))
        // For a DASH track, the dash-full reference wins over plain dash, and an HLS track takes
        // the hls one. A reference of the wrong type is not returned even when it is the only one.
        assertEquals("f", references.getFromPriorityList(vod, MediaMimeType.dash)?.url)
        assertEquals("h", references.getFromPriorityList(vod, MediaMimeType.hls)?.url)
        assertNull(listOf(VideoReference("x", "hls-ts-avc")).getFromPriorityList(vod, MediaMimeType.dash))
        val hlsFirst = setOf(HlsManifestType.HLS, DashManifestType.DASH_FULL, DashManifestType.DASH)
        // Even with HLS ranked first, a DASH track skips the HLS reference and takes dash-full.
        assertEquals("f", references.getFromPriorityList(hlsFirst, MediaMimeType.dash)?.url)
    }
}
