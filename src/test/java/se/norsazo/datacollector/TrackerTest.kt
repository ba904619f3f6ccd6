package se.norsazo.datacollector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.norsazo.data.model.EventValue
import se.norsazo.datacollector.model.Preferences
import se.norsazo.datacollector.utils.ReferrerHandler
import se.norsazo.datacollector.utils.TimeSource
import se.norsazo.stubs.CollectorServer

/** Idles the main looper until [done] holds, for at most ten seconds. */
fun awaitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    assertTrue("timed out", done())
}

fun values(values: List<EventValue>) = values.associate { it.key to (it.stringValue ?: it.numericValue) }

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    private val collector = CollectorServer(0)

    @After
    fun stop() = collector.close()

    private fun config(lifecycle: Boolean = false) = TrackerConfigBuilder(RuntimeEnvironment.getApplication())
        .setServerBaseUrl(collector.baseUrl() + "/")
        .setProduct("ovrigt", "mello", "0.4")
        .setLogging(true, TrackerConfig.LOG_LEVEL_DEBUG)
        .enableLifecycleEvents(lifecycle)
        .build()
        .apply { disableBatching = true }

    @Test
    fun clickAndVideoEventsReachTheCollector() {
        val tracker = Tracker(config())
        tracker.setActiveUserToken("token-1")
        tracker.trackClick("menu", "c1", "video", CustomEventValue("row", "3"))
        VideoPlayback(tracker, "pb1", "c1").apply {
            start()
            playing(1_000)
            streamUpdated(VideoStream(2_000_000, 1280, 720), AudioStream(128_000), 1_500)
            paused(2_000)
        }
        awaitUntil { collector.events().size == 2 && collector.videoEvents().size == 3 }

        val click = collector.events().single { it.type == "click" }
        assertEquals("menu", click.name)
        assertEquals("c1", click.content.id)
        assertEquals("mello", click.product.name)
        assertEquals("ovrigt", click.product.family)
        assertEquals(1, click.client.sessionCount)
        assertEquals(tracker.clientId, click.client.id)
        assertEquals("", click.client.userId)
        assertEquals(mapOf("row" to "3"), values(click.eventValues))
        assertTrue(collector.uploads().all { it.token() == "token-1" })

        val start = collector.events().single { it.type == "video" }
        assertEquals("videostart", start.name)
        assertEquals("video", start.content.type)
        assertEquals("pb1", values(start.eventValues)["playback_id"])

        val video = collector.videoEvents().sortedBy { it.currentPosition }
        assertEquals(listOf("play", "heartbeat", "pause"), video.map { it.type })
        assertEquals("streamUpdated", video[1].subtype)
        assertEquals(mapOf("videoBitrate" to 2_000_000.0, "videoResolution" to "1280x720", "audioBitrate" to 128_000.0),
            values(video[1].eventValues))
        assertTrue(video.all { it.playbackId == "pb1" && it.contentId == "c1" && it.clientId == tracker.clientId && it.userId == "" })
    }

    @Test
    fun anIdleSessionExpiresIsReportedAndTheNextCountsUp() {
        val time = object : TimeSource {
            var now = 1_700_000_000_000L
            override fun currentTimeMillis() = now
        }
        val tracker = Tracker(config(lifecycle = true), time)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        tracker.trackClick("a", null, null)
        activity.pause().stop()
        time.now += 5 * 60_000
        activity.restart().start().resume()
        time.now += 15 * 60_000
        tracker.trackClick("b", null, null)
        time.now += 31 * 60_000
        tracker.trackClick("c", null, null)
        awaitUntil { collector.events().size == 4 }

        val clients = collector.events().filter { it.type == "click" }.sortedBy { it.time }
            .map { it.client.sessionCount to it.client.minutesSinceLastSession }
        assertEquals(listOf(1 to 0L, 1 to 0L, 2 to 31L), clients)
        val ended = collector.events().single { it.type == "session_ended" }
        assertEquals(1, ended.client.sessionCount)
        assertEquals(mapOf("s_t" to 1_200.0, "s_bg_t" to 300.0), values(ended.eventValues))
    }

    @Test
    fun aStoredSessionThatCannotBeReadGivesWayToANewOne() {
        Preferences(RuntimeEnvironment.getApplication()).saveSnapshot(hashMapOf("ssn" to "4", "sss" to "x"))
        val tracker = Tracker(config())
        tracker.trackClick("a", null, null)
        awaitUntil { collector.events().size == 1 }
        assertEquals(1, collector.events().single().client.sessionCount)
    }

    @Test
    fun jsonMessagesFromAWebViewBecomeEvents() {
        val tracker = Tracker(config())
        val json = JsonEvent(tracker, tracker.log)
        json.handle("""{"type":"click","name":"share","content":{"id":"c9","type":"article"},
            "eventValues":[{"key":"n","numericValue":2},{"key":"s","stringValue":"x"}]}""")
        json.handle("""{"type":"view","name":"start","product":{"viewId":"v1","viewType":"page"}}""")
        json.handle("""{"type":"video","name":"videostart"}""")
        json.handle("""{"name":"no type"}""")
        JsonVideoEvent(tracker, tracker.log).apply {
            handle("""{"type":"PAUSE","subtype":"seek","playbackId":"p","contentId":"c","currentPosition":5000,"isLive":true}""")
            handle("""{"type":"rewind","playbackId":"p","contentId":"c","currentPosition":1}""")
        }
        awaitUntil { collector.events().size == 2 && collector.videoEvents().size == 1 }

        val click = collector.events().single { it.type == "click" }
        assertEquals("share", click.name)
        assertEquals("article", click.content.type)
        assertEquals(mapOf("n" to 2.0, "s" to "x", "isWebView" to "1"), values(click.eventValues))
        val view = collector.events().single { it.type == "view" }
        assertEquals("v1", view.product.viewId)
        assertEquals("page", view.product.viewType)
        assertNull(view.content)
        val video = collector.videoEvents().single()
        assertEquals(listOf("pause", "seek", "5000", "true"), listOf(video.type, video.subtype, "${video.currentPosition}", "${video.isLive}"))
    }

    @Test
    fun theActivityReferrerExtraTravelsWithTheEvents() {
        val tracker = Tracker(config(lifecycle = true))
        val extra = Referrer("https://news.example", "social", "feed", "spring", "", "", "")
        val intent = Intent(RuntimeEnvironment.getApplication(), Activity::class.java)
            .putExtra("se.norsazo.datacollector.Referrer", extra)
        Robolectric.buildActivity(Activity::class.java, intent).setup()
        tracker.trackClick("open", null, null)
        awaitUntil { collector.events().size == 1 }

        val referrer = collector.events().single().referrer
        assertEquals(listOf("https://news.example", "social", "feed", "spring", ""),
            listOf(referrer.url, referrer.medium, referrer.source, referrer.campaign, referrer.term))
    }

    @Test
    fun withoutTheExtraTheReferrerComesFromTheCallerAndTheLink() {
        fun referrer(data: String, referrer: String): Referrer? {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data)).putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer))
            return ReferrerHandler().getReferrer(Robolectric.buildActivity(Activity::class.java, intent).get())
        }
        assertEquals(Referrer("https://www.search.example", "cpc", "ads", "", "", "", "g1"),
            referrer("https://mello.example/x?utm_medium=cpc&utm_source=ads&gclid=g1&kfx=k", "https://www.search.example/q"))
        assertEquals("android-app://com.partner.app", referrer("https://mello.example/x", "android-app://com.partner.app")?.url)
    }
}
