/*
 * Runs the whole app under Robolectric with React Native's bridge classes shadowed. It checks the
 * app's React hosting, the video view, login sharing and raw-resource lookup as the JavaScript
 * side would see them. Each test gets its own VideoApiServer and CollectorServer on free ports,
 * and their URLs go into system properties before JavaScriptSide is built. JavaScriptSide opens
 * the activity with a VIEW deep link tagged with a "from" extra. The tests then send it commands,
 * poll its event list and inspect started intents and broadcasts through Robolectric shadows, and
 * @After closes both servers.
 */
package se.norsazo.melodifestivalen

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.net.Uri
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import com.sun.net.httpserver.HttpServer
import com.welredex.Utils
import java.net.InetSocketAddress
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.norsazo.datacollector.awaitUntil
import se.norsazo.melodifestivalen.host.JavaScriptSide
import se.norsazo.melodifestivalen.host.ReactNativeShadows
import se.norsazo.player.settings.ApiEnvironment
import se.norsazo.player.settings.DittoEnvironment
import se.norsazo.share.login.core.model.LoginData
import se.norsazo.share.login.fetcher.contract.ShareLoginFetcher
import se.norsazo.share.login.provider.ShareLoginActivity
import se.norsazo.share.login.provider.service.ShareLoginProvider
import se.norsazo.stubs.CollectorServer
import se.norsazo.stubs.VideoApiServer
import kotlin.time.Duration.Companion.seconds

/**
 * application makes MainApplication the app under test. instrumentedPackages makes Robolectric
 * instrument these React Native and SoLoader packages, which it does not do by default, so the
 * listed shadows can replace their classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = MainApplication::class,
    shadows = [ReactNativeShadows.ShadowArguments::class, ReactNativeShadows.ShadowSoLoader::class,
        ReactNativeShadows.ShadowReactInstanceManager::class, ReactNativeShadows.ShadowBridgeReactContext::class],
    instrumentedPackages = ["com.facebook.react.bridge", "com.facebook.soloader", "com.facebook.react.ReactInstanceManager"],
)
class AppTest {
    /**
     * Port 0 lets the server pick a free port. Field initializers run in declaration order, so
     * both URL properties are set before JavaScriptSide is built further down.
     */
    private val video = VideoApiServer(0).also {
        System.setProperty(ApiEnvironment.URL_PROPERTY, it.baseUrl())
        System.setProperty(DittoEnvironment.URL_PROPERTY, it.dittoUrl())
    }
    /**
     * The analytics URL points at the collector, which is why the video test can expect
     * collector.videoEvents() to be non-empty at its end.
     */
    private val collector = CollectorServer(0).also { System.setProperty(SVTVideoPlayer.ANALYTICS_URL_PROPERTY, it.baseUrl()) }
    private val deepLink = Uri.parse("https://www.example.se/video/vod-1")
    /**
     * The deep link and the "from" extra are what the first test expects to find again on the
     * relaunch intent.
     */
    private val js = JavaScriptSide(Intent(Intent.ACTION_VIEW, deepLink).putExtra("from", "push"), false)
    private val app = js.app

    @After
    fun stop() {
        video.close()
        collector.close()
    }

    /** Waits for [name] among the events after the first [from]. */
    private fun awaitEvent(name: String, from: Int = 0) {
        // Polls against a 20-second wall-clock budget, idling 10 ms between checks. With from = 5,
        // an event that appears only among the first five does not count.
        val deadline = System.currentTimeMillis() + 20_000
        while (name !in js.events().drop(from)) {
            // On timeout, check throws IllegalStateException with every event seen so far, which
            // fails the test.
            check(System.currentTimeMillis() < deadline) { "no $name in ${js.events()}" }
            JavaScriptSide.idle(10)
        }
    }

    /**
     * Resolve adds all of its arguments to into, and reject adds the single string "rejected".
     * Callers can therefore read the outcome as into.single().
     */
    private fun resolved(into: MutableList<Any?>) = PromiseImpl({ into.addAll(it) }, { into.add("rejected") })

    @Test
    fun startHostsTheAppsPackagesAndRelaunchesWithTheDeepLink() {
        // Packages are compared by simple class name and in order, so adding, dropping or
        // reordering one in the host breaks this assertion.
        assertEquals(
            listOf("CoreModulesPackage", "MainReactPackage", "OrientationPackage", "CustomSVideoPackage", "LottiePackage", "RNAndrowPackage"),
            app.reactNativeHost.reactInstanceManager.packages.map { it.javaClass.simpleName },
        )
        // assertSame requires the very same instance, not an equal one.
        assertSame(app.provider, ShareLoginProvider.getCredentialsProvider())
        val agents = mutableListOf<String>()
        // A loopback HTTP server on a free port records the User-Agent of each request and answers
        // 204 with no body, since -1 means no response body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { agents.add(it.requestHeaders.getFirst("User-Agent")); it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        // execute() is synchronous, so the request has finished and the agent is recorded before
        // the server is stopped.
        OkHttpClientProvider.createClient().newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/").build()).execute().close()
        server.stop(0)
        assertEquals(listOf("Melodifestivalen/android/9.8.8/60355"), agents)

        // nextStartedActivity returns and removes the oldest recorded start. The app is expected
        // to relaunch MainActivity with the original action, data and extras.
        val relaunch = shadowOf(js.activity).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), relaunch.component)
        assertEquals(deepLink, relaunch.data)
        assertEquals(Intent.ACTION_VIEW, relaunch.action)
        assertEquals("push", relaunch.getStringExtra("from"))

        // The new intent carries only "to", yet both extras must be on the activity's intent
        // afterwards, so the two intents must be merged.
        js.activityController.newIntent(Intent().putExtra("to", "player"))
        assertEquals("push", js.activity.intent.getStringExtra("from"))
        assertEquals("player", js.activity.intent.getStringExtra("to"))

        // Copies the current configuration and changes only its orientation. single fails if there
        // is no onConfigurationChanged broadcast or more than one.
        js.activityController.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        val broadcast = shadowOf(app).broadcastIntents.single { it.action == "onConfigurationChanged" }
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, broadcast.getParcelableExtra("newConfig", Configuration::class.java)!!.orientation)
    }

    @Test
    fun videoViewCommandsDriveThePlayerAndItsEventsReachJavaScript() {
        // The manager behind the view is read directly to check state that the JavaScript events
        // do not carry.
        val player = js.viewManager.playerManager
        // An unknown id must end in onError rather than hang the wait.
        js.command("playVideo", "no-such-id", true, false)
        awaitEvent("onError")

        js.command("playVideo", "vod-1", true, true)
        // containsAll is checked right after onPlaying, so these three events must have arrived no
        // later than it.
        awaitEvent("onPlaying")
        assertTrue(js.events().containsAll(listOf("onReadyForDisplay", "onLoaded", "onPositionUpdated")))

        js.command("seek", "3000")
        // The seek shows in progressState at once, because the assertion runs with no idling in
        // between.
        assertEquals(3000L, player.progressState.value.progressMillis())
        JavaScriptSide.idle(500)
        // The half-second idle lets playback events settle, so only the events after this count
        // are searched for the two onPaused.
        val beforePause = js.events().size
        js.command("pause")
        awaitEvent("onPaused")
        assertTrue(!player.playerState.value.isPlaying)
        // The view sends onPaused itself, and again when the player reports the pause.
        awaitUntil { js.events().drop(beforePause).count { it == "onPaused" } == 2 }
        // A seek while paused must not restart playback, even after a second of idling.
        js.command("seek", "1000")
        JavaScriptSide.idle(1000)
        assertTrue(!player.playerState.value.isPlaying)
        // Starting from beforePlay keeps awaitEvent from matching the onPlaying of the first
        // start.
        val beforePlay = js.events().size
        js.command("play")
        awaitEvent("onPlaying", beforePlay)

        js.command("setMute", true)
        val muted = mutableListOf<Any?>()
        // isMuted resolves with a single map, and its toString is compared.
        js.viewManager.isMuted(resolved(muted))
        assertEquals("{muted=true}", muted.single().toString())

        js.tap()
        JavaScriptSide.idle(300)
        val density = app.resources.displayMetrics.density
        // Touch coordinates are in pixels, so 27 dp is multiplied by density to hit the same point
        // on any screen. The down and up are 50 ms apart, and the pair must produce
        // onFullscreenToggle.
        js.view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 27 * density, 27 * density, 0))
        js.view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 27 * density, 27 * density, 0))
        awaitEvent("onFullscreenToggle")

        // vod-1 plays to its end here. After stop, progress must read 0.
        awaitEvent("onEnd")
        js.command("stop")
        assertEquals(0L, player.progressState.value.progressMillis())
        // Non-empty video events show that the analytics URL property reached the player.
        assertTrue(collector.videoEvents().isNotEmpty())
    }

    @Test
    fun loginsArePushedStoredAndFetchedFromPartnerApps() {
        // JSON saved through sharedData must come back from the provider as LoginData, and
        // clearData must leave the provider with an empty list.
        js.sharedData.saveData("""[{"unoId":"u1","firstName":"Anna","lastName":"Berg","refreshToken":"r1","email":"a@example.se","userName":"anna","lastUpdated":1700000000}]""")
        assertEquals(listOf("anna"), app.provider!!.getLoginData().map { it.userName })
        js.sharedData.clearData()
        assertEquals(emptyList<LoginData>(), app.provider!!.getLoginData())

        // Installs a package whose ShareLoginActivity answers ACTION_SHARE_LOGIN with the default
        // category. An implicit activity start only matches filters that carry CATEGORY_DEFAULT.
        val partner = ComponentName("se.partner.play", ShareLoginActivity::class.java.name)
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = partner.packageName
                applicationInfo = ApplicationInfo().apply { packageName = partner.packageName; nonLocalizedLabel = "Partner" }
            })
            addActivityIfNotPresent(partner)
            addIntentFilterForActivity(partner, IntentFilter(ShareLoginFetcher.ACTION_SHARE_LOGIN).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val answer = mutableListOf<Any?>()
        // getPlayData starts an activity for result aimed at the partner package. The promise
        // settles only after receiveResult below.
        js.sharedData.getPlayData(resolved(answer))
        val request = shadowOf(js.activity).nextStartedActivityForResult.intent
        assertEquals(partner.packageName, request.`package`)
        // 90.seconds comes back as lastUpdated 90000.0, that is milliseconds. It is a double
        // because React Native map numbers are doubles.
        val bo = LoginData("u2", "Bo", "Ek", "r2", "bo@example.se", "bo", 90.seconds)
        shadowOf(js.activity).receiveResult(request, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("share.login.data.list", arrayListOf(bo)))
        // The answer is keyed by the partner's package name, and that name is also added to the
        // login as clientId.
        assertEquals(
            mapOf("unoId" to "u2", "clientId" to "se.partner.play", "firstName" to "Bo", "lastName" to "Ek", "refreshToken" to "r2",
                "email" to "bo@example.se", "lastUpdated" to 90000.0, "userName" to "bo"),
            (answer.single() as ReadableMap).getMap("se.partner.play")!!.toHashMap(),
        )
    }

    @Test
    fun rawResourcesAreFoundByName() {
        val context = RuntimeEnvironment.getApplication()
        // A known raw name yields its R.raw id, and an unknown name yields 0.
        assertEquals(R.raw.src_assets_intro_intro, Utils.getRawResourceId(context, "src_assets_intro_intro"))
        assertEquals(0, Utils.getRawResourceId(context, "no_such_video"))
    }
}
