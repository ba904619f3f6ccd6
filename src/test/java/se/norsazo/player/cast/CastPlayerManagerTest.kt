/*
 * Tests CastPlayerManager handing playback between the local ExoPlayer and a Cast receiver under
 * Robolectric. The first test plays locally, then starts a session. It checks the queue item and
 * custom data the receiver gets and feeds receiver tracks back to check their mapping. It then
 * pushes track, mute, pause and seek changes and ends the session. The second test loads a queue
 * on the receiver before the manager exists and expects attaching to adopt it as state. tearDown
 * ends any session, cancels the scope and closes the server.
 */
package se.norsazo.player.cast

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.cast.MediaTrack as CastMediaTrack
import android.net.Uri
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata as CastMediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.images.WebImage
import org.json.JSONObject
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.norsazo.player.SilentAacDecoder
import se.norsazo.player.common.model.state.Playback
import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.settings.ApiEnvironment
import se.norsazo.player.settings.CastSettings
import se.norsazo.player.settings.PlaybackParameterSettings
import se.norsazo.player.settings.PlayerManagerSettings
import se.norsazo.stubs.VideoApiServer

@RunWith(RobolectricTestRunner::class)
class CastPlayerManagerTest {
    private val server = VideoApiServer(0)
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun tearDown() {
        CastContext.getSharedInstance()?.sessionManager?.endCurrentSession(true)
        scope.cancel()
        server.close()
    }

    /**
     * Like waitFor but without the sleep, and the timeout message names what was awaited.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * A null role leaves the track with no roles set.
     */
    private fun castTrack(id: Long, type: Int, language: String, name: String, role: String?) =
        CastMediaTrack.Builder(id, type).setLanguage(language).setName(name)
            .apply { role?.let { setRoles(listOf(it)) } }.build()

    /**
     * The API environment is given directly here rather than through a system property.
     */
    private fun settings() = PlayerManagerSettings.Builder()
        .setPlaybackParameters(
            PlaybackParameterSettings(apiEnvironment = ApiEnvironment(server.baseUrl()), videoApiUserAgent = "test")
        )
        .setCastSettings(CastSettings("svt.se", "melodifestivalen", "mello", "Melodifestivalen"))
        .build()

    @Test
    fun castSessionTakesThePlaybackToTheReceiverAndBack() {
        // Local playback, which comes before the cast, needs an AAC decoder.
        SilentAacDecoder.install()
        val manager = CastPlayerManager(settings())
        scope.launch { manager.attach(RuntimeEnvironment.getApplication(), onAttached = {}) }
        // The shared CastContext exists only after attach has run on the main looper.
        idleUntil("the cast context") { CastContext.getSharedInstance() != null }
        manager.play(0, listOf(MediaTrack.OnDemand(svtId = "vod-1")))
        idleUntil("local playback") { manager.progressState.value.progressMillis() > 0 }
        assertFalse(manager.playerState.value.isCasting)

        // A session starts: the queue goes to the receiver with what the converter adds.
        val session = CastContext.getSharedInstance()!!.sessionManager.startSession()
        val receiver = session.remoteMediaClient
        idleUntil("casting") { manager.playerState.value.isCasting && receiver.hasMediaSession() }
        // Queue item 0 must carry the id as contentId and the DASH MIME type, and the CastSettings
        // values must reappear in its custom data.
        val media = receiver.mediaStatus!!.getQueueItem(0)!!.media!!
        assertEquals("vod-1", media.contentId)
        assertEquals("application/dash+xml", media.contentType)
        val customData = media.customData!!
        assertEquals("svt.se", customData.getString("svt_domain"))
        assertEquals("program", customData.getString("svt_level1"))
        assertEquals("melodifestivalen", customData.getString("client"))
        assertEquals("mello", customData.getString("subsite"))
        assertEquals("android", customData.getString("launchDevice"))
        assertEquals("Melodifestivalen", customData.getString("launchAppName"))
        // Swedish closed captions are the default subtitle preference sent to the receiver, and
        // autoplay of the next queue item is on.
        assertEquals("sv", customData.getJSONObject("textTrackPreference").getString("language"))
        assertTrue(customData.getJSONObject("textTrackPreference").getBoolean("closedCaption"))
        assertTrue(customData.getBoolean("autoplayNextInQueue"))
        assertEquals("vod-1", customData.getJSONObject("mediaItem").getString("mediaId"))

        // The receiver finds the item's tracks; they come back as AvailableTracks.
        receiver.setReceiverMediaTracks(
            listOf(
                castTrack(1, CastMediaTrack.TYPE_TEXT, "sv", "Svenska", "caption"),
                castTrack(2, CastMediaTrack.TYPE_TEXT, "en", "Engelska", null),
                castTrack(3, CastMediaTrack.TYPE_AUDIO, "sv-TAL", "Svenska tal", "main"),
                castTrack(4, CastMediaTrack.TYPE_AUDIO, "sv", "Svenska", "main"),
                castTrack(5, CastMediaTrack.TYPE_VIDEO, "sv", "Original", "main"),
            )
        )
        idleUntil("the receiver's tracks") { manager.playerState.value.currentMediaItemTracks().textTracks.any { it.id == "1" } }
        val tracks = manager.playerState.value.currentMediaItemTracks()
        // An off entry comes first, then the text tracks with their receiver ids as strings. The
        // caption-role Swedish track is selected.
        assertEquals(
            listOf(
                Track.SubtitleTrack.subtitleOff,
                Track.SubtitleTrack("1", "sv", 64, "Svenska", isSelected = true),
                Track.SubtitleTrack("2", "en", 0, "Engelska"),
            ),
            tracks.textTracks
        )
        // Audio is listed with the plain "sv" track first and selected. The "sv-TAL" language
        // comes back as "sv-x-tal".
        assertEquals(
            listOf(
                Track.AudioTrack("4", 1, "sv", "Svenska", isSelected = true),
                Track.AudioTrack("3", 1, "sv-x-tal", "Svenska tal"),
            ),
            tracks.audioTracks
        )
        assertEquals(listOf("5"), tracks.videoTracks.map { it.id })

        // Track choices, mute, pause and seek reach the receiver.
        manager.preferredTextLanguage(tracks.textTracks[2])
        idleUntil("the English subtitles on the receiver") { receiver.mediaStatus!!.activeTrackIds!!.contains(2L) }
        assertFalse(receiver.mediaStatus!!.activeTrackIds!!.contains(1L))
        // Index 0 is the off entry. The extra second of idling checks that neither subtitle id
        // comes back, and the selected label then reads "Av".
        manager.preferredTextLanguage(tracks.textTracks[0])
        idleUntil("no subtitles on the receiver") { receiver.mediaStatus!!.activeTrackIds!!.none { it == 1L || it == 2L } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(receiver.mediaStatus!!.activeTrackIds!!.none { it == 1L || it == 2L })
        assertEquals("Av", manager.playerState.value.currentMediaItemTracks().selectedTextTrack()?.label)
        // Index 1 of audioTracks is the sv-x-tal track, receiver id 3.
        manager.preferredAudioLanguage(tracks.audioTracks[1])
        idleUntil("the spoken captions on the receiver") { receiver.mediaStatus!!.activeTrackIds!!.contains(3L) }
        manager.setPlayerSettings(mute = true)
        idleUntil("mute on the receiver") { session.isMute }
        manager.pause()
        idleUntil("a paused receiver") { !receiver.isPlaying }
        // The seek is made while paused, and the manager's state must stay Paused.
        manager.seekTo(2_000)
        idleUntil("the seek on the receiver") { receiver.approximateStreamPosition == 2_000L }
        assertEquals(Playback.Paused, (manager.playerState.value as PlayerState.Active).playback)

        // The session ends: playback is back on the local player, with the same queue.
        CastContext.getSharedInstance()!!.sessionManager.endCurrentSession(true)
        idleUntil("the local player") { !manager.playerState.value.isCasting }
        // After the session ends, the receiver has no media session, the local player is an
        // ExoPlayer again and the queue still holds vod-1.
        assertFalse(receiver.hasMediaSession())
        manager.setVideoView { player -> assertTrue(player is ExoPlayer) }
        assertEquals(listOf("vod-1"), manager.playerState.value.queue.map { it.svtId })
    }

    @Test
    fun receiverAlreadyPlayingWhenThePlayerStartsBecomesItsState() {
        val context = RuntimeEnvironment.getApplication()
        // Runnable::run runs tasks on the calling thread, and result is read straight away. A
        // session is started before any manager exists.
        val receiver = CastContext.getSharedInstance(context, Runnable::run).result.sessionManager
            .startSession().remoteMediaClient
        // Another sender's queue; the receiver reports its duration in milliseconds.
        val media = MediaInfo.Builder("vod-2").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setStreamDuration(2_000)
            .setMetadata(CastMediaMetadata().apply { addImage(WebImage(Uri.parse("http://127.0.0.1/vod-2.jpg"))) })
            .setCustomData(JSONObject().put("mediaItem", JSONObject().put("mimeType", "application/dash+xml")))
            .build()
        // Loads the single item at index 0 with repeat off, starting at 500 ms, with no custom
        // data.
        receiver.queueLoad(arrayOf(MediaQueueItem.Builder(media).build()), 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, 500, null)

        val manager = CastPlayerManager(settings())
        scope.launch { manager.attach(context, onAttached = {}) }
        // No play call is made, so the Active state can only come from the receiver's queue found
        // at attach.
        idleUntil("the receiver's queue as state") { manager.playerState.value is PlayerState.Active }
        val state = manager.playerState.value as PlayerState.Active
        assertTrue(state.isCasting)
        assertEquals(Playback.Playing, state.playback)
        val item = state.currentMediaItem() as MediaTrack.OnDemand
        // The image URI is taken from the first image in the receiver's metadata.
        assertEquals(listOf("vod-2", "Melodifestivalen", "Deltävling 2", "http://127.0.0.1/vod-2.jpg"),
            listOf(item.svtId, item.title, item.subtitle, item.imageUri))
        // The receiver's 2_000 ms stream duration becomes 2 whole seconds.
        assertEquals(2L, item.durationSeconds)
    }
}
