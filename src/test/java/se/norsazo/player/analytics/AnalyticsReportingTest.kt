/*
 * Runs an AttachedPlayer with analytics on, so tracker events go to a local CollectorServer and
 * player calls go to AppSdk. It checks what both receive over one play, pause, resume and end of
 * vod-1. The inherited @Before calls analyticsSettings after this class's fields are initialized,
 * so the collector's URL is known when the tracker is built.
 */
package se.norsazo.player.analytics

import com.nielsen.app.sdk.AppSdk
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.norsazo.datacollector.Tracker
import se.norsazo.datacollector.TrackerConfigBuilder
import se.norsazo.player.AttachedPlayer
import se.norsazo.player.settings.AnalyticsSettings
import se.norsazo.player.waitFor
import se.norsazo.stubs.CollectorServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsReportingTest : AttachedPlayer() {
    private val collector = CollectorServer(0)
    /**
     * The test later reads this AppSdk's recorded calls through calls().
     */
    private val appSdk = AppSdk(RuntimeEnvironment.getApplication(), JSONObject().put("appid", "test"), null)

    override fun analyticsSettings(): AnalyticsSettings {
        // The trailing slash is appended to the collector's base URL. Lifecycle events are off and
        // batching is disabled for this tracker.
        val config = TrackerConfigBuilder(RuntimeEnvironment.getApplication())
            .setServerBaseUrl(collector.baseUrl() + "/")
            .setProduct("ovrigt", "mello", "0.4")
            .setLogging(true, 3)
            .enableLifecycleEvents(false)
            .build()
            .apply { disableBatching = true }
        val tracker = Tracker(config)
        // The tracker's own clientId is passed along with it, and the third argument is null.
        return AnalyticsSettings(tracker, appSdk, null, tracker.clientId)
    }

    @After
    fun stopCollector() = collector.close()

    @Test
    fun playbackReachesTheCollectorAndNielsen() {
        play("vod-1")
        waitFor { progress() > 500 }
        manager.pause()
        waitFor { collector.videoEvents().any { it.type == "pause" } }
        manager.resume()
        waitFor { collector.videoEvents().any { it.type == "end" } }

        val start = collector.events().single { it.name == "videostart" }
        assertEquals("vod-1", start.content.id)
        val video = collector.videoEvents()
        // Heartbeats are filtered out because how many arrive depends on timing. What is left must
        // be exactly play, pause, play, end, with the last one's subtype "ended".
        assertEquals(listOf("play", "pause", "play", "end"), video.map { it.type }.filter { it != "heartbeat" })
        assertEquals("ended", video.last().subtype)
        assertTrue(video.all { it.contentId == "vod-1" })

        // setPlayheadPosition calls are filtered for the same reason. In this sequence the pause
        // shows up as stop.
        val calls = appSdk.calls().map { it.name() }.filter { it != "setPlayheadPosition" }
        assertEquals(listOf("play", "loadMetadata", "stop", "end"), calls)
        assertTrue(appSdk.calls().first { it.name() == "loadMetadata" }.argument().contains("vod-1"))
    }
}
