/*
 * Drives TrackMapper.getCurrentTracks with hand-built media3 Tracks.Group lists and checks the
 * AvailableTracks it returns. group() builds each group, marking every format as handled and at
 * most one as selected; the formats come from Format.Builder. settings() supplies the audio and
 * video preferences, which override the player's own audio selection. The cases cover empty input,
 * the added subtitle-off entry, preference-led audio selection with fallbacks and side-loaded
 * alternates, merging of video groups that share a role, and the sign-interpreted switch that
 * brings in the main alternate video.
 */
package se.norsazo.player.common.model.tracks

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import com.google.common.collect.ImmutableList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.norsazo.player.common.model.state.AudioPreference
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.state.TextPreference
import se.norsazo.player.common.model.state.VideoDimension
import se.norsazo.player.common.model.state.VideoPreference

@RunWith(RobolectricTestRunner::class)
class TrackMapperTest {
    private val mapper = TrackMapper()

    /**
     * selected is the index of the single format reported as selected, and the default -1 selects
     * none. The group id defaults to the first format's id.
     */
    private fun group(vararg formats: Format, selected: Int = -1, id: String = formats[0].id!!) =
        Tracks.Group(
            TrackGroup(id, *formats),
            false,
            IntArray(formats.size) { C.FORMAT_HANDLED },
            BooleanArray(formats.size) { it == selected },
        )

    private fun text(id: String, language: String, label: String? = null) =
        Format.Builder().setId(id).setSampleMimeType("text/vtt").setLanguage(language).setLabel(label).build()

    private fun audio(id: String, language: String, roles: Int = C.ROLE_FLAG_MAIN) =
        Format.Builder().setId(id).setSampleMimeType("audio/mp4a-latm").setLanguage(language).setRoleFlags(roles).build()

    /**
     * Width is derived in integer arithmetic as height * 16 / 9, giving 1280 for 720 and 1920 for
     * 1080.
     */
    private fun video(id: String, height: Int, roles: Int = C.ROLE_FLAG_MAIN) =
        Format.Builder().setId(id).setSampleMimeType("video/avc").setWidth(height * 16 / 9).setHeight(height)
            .setRoleFlags(roles).build()

    private fun settings(audio: AudioPreference, video: VideoPreference = VideoPreference.mainTrack) =
        SettingsState.Active(
            autoPlay = true, playbackSpeed = 1f, seekForwardIncrement = 15_000, seekBackwardIncrement = 15_000,
            forceLowestBitrate = false, forceHighestBitrate = false, volume = 1f, muted = false,
            preferredAudio = audio, preferredVideo = video, preferredText = TextPreference("sv", 1),
            videoDimensions = VideoDimension(1920, 1080),
        )

    @Test
    fun noGroupsKeepWhatWasKnown() {
        val known = AvailableTracks(audioTracks = listOf(Track.AudioTrack("a", 1, "sv")))
        // An empty group list returns the known tracks as the same instance. Null with nothing
        // known yields the shared notLoaded value.
        assertSame(known, mapper.getCurrentTracks(ImmutableList.of(), currentTracks = known))
        assertSame(AvailableTracks.notLoaded, mapper.getCurrentTracks(null, currentTracks = null))
    }

    @Test
    fun subtitlesGetAnOffEntryNamedInSwedish() {
        val groups = ImmutableList.of(group(text("t1", "sv")), group(text("t2", "en", "English")))
        val none = mapper.getCurrentTracks(groups).textTracks
        // An off entry labelled Av is put first and selected when no text format is selected. The
        // unlabelled sv track gets Svenska, and the rest come out English then Svenska, even
        // though the sv group came first.
        assertEquals(listOf("Av", "English", "Svenska"), none.map { it.label })
        assertEquals(listOf(true, false, false), none.map { it.isSelected })

        val chosen = mapper.getCurrentTracks(ImmutableList.of(group(text("t1", "sv"), selected = 0))).textTracks
        // Once the player reports a text format as selected, the off entry is no longer selected.
        assertEquals(listOf(false, true), chosen.map { it.isSelected })
    }

    @Test
    fun audioSelectionFollowsThePreferenceNotThePlayer() {
        val groups = ImmutableList.of(group(audio("a1", "sv")), group(audio("a2", "en"), selected = 0))
        val audio = mapper.getCurrentTracks(groups, settings(AudioPreference("sv", 1))).audioTracks
        // The player selected en, yet sv is marked selected because the preference names it.
        // Output lists en before sv.
        assertEquals(listOf("en" to false, "sv" to true), audio.map { it.languageCode to it.isSelected })

        // No track in the preferred language: the best match by role is chosen instead
        val fallback = mapper.getCurrentTracks(groups, settings(AudioPreference("de", 1))).audioTracks
        // Both tracks carry the main role, so the first in output order, en, is selected.
        assertEquals(listOf(true, false), fallback.map { it.isSelected })

        // An alternate track in a language the stream lacks is added
        val alternate = Track.AudioTrack("x", 512, "sv-x-ad", "Syntolkat", isAlternateTrack = true)
        val withAlternate = mapper.getCurrentTracks(
            groups, settings(AudioPreference("sv", 1)), AvailableTracks(alternateTracks = listOf(alternate)),
        )
        // Labels come out in Swedish, Engelska for en. The side-loaded alternate follows the
        // stream's tracks and is also kept in alternateTracks.
        assertEquals(listOf("Engelska", "Svenska", "Syntolkat"), withAlternate.audioTracks.map { it.label })
        assertEquals(listOf(alternate), withAlternate.alternateTracks)
    }

    @Test
    fun videoGroupsOfOneRoleAreMergedAndTheSelectedOneWins() {
        val merged = mapper.getCurrentTracks(
            ImmutableList.of(group(video("v1", 720), id = "g1"), group(video("v2", 1080), id = "g2")),
        ).videoTracks
        // Two main-role groups collapse into one video track whose format list holds both heights
        // in group order.
        assertEquals(1, merged.size)
        assertEquals(listOf(720, 1080), merged[0].videoFormatList.map { it.height })

        val selected = mapper.getCurrentTracks(
            ImmutableList.of(group(video("v1", 720), id = "g1"), group(video("v2", 1080), selected = 0, id = "g2")),
        ).videoTracks.single()
        // When one group is selected, the merged track takes that group's id and keeps only its
        // selected 1080 format.
        assertEquals("g2", selected.id)
        assertEquals(listOf(1080 to true), selected.videoFormatList.map { it.height to it.selected })
    }

    @Test
    fun selectedSignAlternateSideLoadsTheMainTrackAndDropsAudioDescription() {
        val signMain = Track.VideoTrack("main-alt", C.ROLE_FLAG_MAIN, isAlternateTrack = true)
        val sign = Track.VideoTrack("sign", C.ROLE_FLAG_SIGN, isAlternateTrack = true)
        val current = AvailableTracks(alternateTracks = listOf(signMain, sign))
        val groups = ImmutableList.of(
            group(video("v1", 720), id = "g1"),
            group(audio("a1", "sv")),
            group(audio("a2", "sv-x-ad", C.ROLE_FLAG_DESCRIBES_VIDEO)),
        )
        val tracks = mapper.getCurrentTracks(
            groups, settings(AudioPreference("sv-x-ad", C.ROLE_FLAG_DESCRIBES_VIDEO), VideoPreference(C.ROLE_FLAG_SIGN)), current,
        )
        // A sign preference, with a sign alternate among the current tracks, replaces the stream's
        // own video group with the main alternate and the sign alternate, and the sign one is
        // selected.
        assertEquals(listOf("main-alt" to false, "sign" to true), tracks.videoTracks.map { it.id to it.isSelected })
        // Without an alternate audio-described track the preference stands
        assertEquals(listOf("sv" to false, "sv-x-ad" to true), tracks.audioTracks.map { it.languageCode to it.isSelected })
    }
}
