/*
 * Checks the value rules of ProgressState and SettingsState. This covers the bounds
 * ProgressState.WithMedia enforces, its ratio and seconds rounding, and the zero answers of
 * NoMedia. It also covers the defaults in SettingsState.Initial, the bitrate ceiling, and the
 * fallback that moves the audio preference from the described track to the main one under a
 * sign-interpreted video. It runs as plain JUnit. The private active() builder fixes every setting
 * except the audio preference, so each test varies only that.
 */
package se.norsazo.player.common.model.state

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import se.norsazo.player.common.model.tracks.Track

class ProgressAndSettingsStateTest {
    @Test
    fun progressIsBoundedByDurationAndRoundsHalfDown() {
        // The constructor must refuse both a negative progress and a progress past the duration.
        for ((progress, duration) in listOf(-1L to 10L, 11L to 10L)) {
            assertTrue(runCatching { ProgressState.WithMedia(progress, duration, 0) }.exceptionOrNull() is IllegalArgumentException)
        }
        val state = ProgressState.WithMedia(30_000, 120_000, 40_000)
        // 30 000 of 120 000 ms gives 25.0, so ratio is a percentage rather than a fraction; the
        // buffered 40 000 plays no part in it.
        assertEquals(25.0, state.ratio(), 0.0)
        // 1 500 ms becomes 1 second, so exact halves round down, while 1 501 ms on the next line
        // crosses the half and becomes 2.
        assertEquals(1L, ProgressState.WithMedia(1_500, 1_500, 0).progressSeconds())
        assertEquals(2L, ProgressState.WithMedia(1_501, 1_501, 0).durationSeconds())
        val none = ProgressState.NoMedia
        // NoMedia reports zero for every position, and its ratio is 0.0 instead of a division by a
        // zero duration.
        assertEquals(listOf(0L, 0L, 0L), listOf(none.progressMillis(), none.durationMillis(), none.bufferedPositionMillis()))
        assertEquals(0.0, none.ratio(), 0.0)
    }

    @Test
    fun initialSettingsPreferSwedishMainTracks() {
        val initial = SettingsState.Initial
        assertTrue(initial.preferredAudio.isMainTrack())
        assertTrue(initial.preferredVideo.isMainTrack)
        assertEquals("sv", initial.preferredText.languageCode)
        assertFalse(initial.preferredText.isClosedCaption)
        assertFalse(initial.isMuted())
        assertTrue(initial.isNormalPlaybackSpeed)
        assertTrue(initial.isMobile())
        // Both reporting flags start off.
        assertFalse(initial.enableHelixReporting || initial.enableNielsenReporting)
    }

    @Test
    fun bitrateIsCappedOnlyWhenLowestIsForced() {
        val active = active(AudioPreference("sv", 1)).copy(forceHighestBitrate = true)
        // Forcing the highest bitrate alone leaves no ceiling, Int.MAX_VALUE. Forcing the lowest
        // caps it at 1 536 000 even while the highest flag is still set, so the lowest flag takes
        // precedence.
        assertEquals(Int.MAX_VALUE, active.maxBitrate)
        assertEquals(1_536_000, active.copy(forceLowestBitrate = true).maxBitrate)
        assertTrue(active.copy(muted = true).isMuted())
        assertFalse(active.copy(playbackSpeed = 1.5f).isNormalPlaybackSpeed)
    }

    @Test
    fun signInterpretedVideoFallsBackFromAudioDescriptionToMainAudio() {
        val describedPreference = AudioPreference("sv-x-ad", 512)
        val settings = active(describedPreference)
        val signAlternate = Track.VideoTrack("v2", 256, isSelected = true, isAlternateTrack = true)
        val adAlternate = Track.AudioTrack("a2", 512, "sv-x-ad", isAlternateTrack = true)
        val main = Track.AudioTrack("a1", 1, "sv")

        // Three things hold together here: the alternate sign video is selected, an alternate
        // described audio track is present, and the preference is the described one. Under these
        // conditions the preference is replaced by the shared mainTrack instance, and
        // shouldRedetermineAudioTrack reports that a new choice is needed.
        assertSame(AudioPreference.mainTrack, settings.determinePreferredAudio(listOf(signAlternate), listOf(main, adAlternate)))
        assertTrue(settings.shouldRedetermineAudioTrack(listOf(signAlternate), listOf(main, adAlternate)))
        // Each condition alone keeps the preference
        for ((videos, audios) in listOf(
            listOf(signAlternate.copy(isSelected = false)) to listOf(adAlternate),
            listOf(signAlternate.copy(isAlternateTrack = false)) to listOf(adAlternate),
            listOf(signAlternate) to listOf(adAlternate.copy(isAlternateTrack = false)),
        )) {
            assertSame(describedPreference, settings.determinePreferredAudio(videos, audios))
        }
        val plain = active(AudioPreference("sv", 1))
        // A preference other than the described one is not redetermined, even when the video and
        // audio conditions hold.
        assertFalse(plain.shouldRedetermineAudioTrack(listOf(signAlternate), listOf(adAlternate)))
    }

    private fun active(audio: AudioPreference) = SettingsState.Active(
        autoPlay = true,
        playbackSpeed = 1f,
        seekForwardIncrement = 15_000,
        seekBackwardIncrement = 15_000,
        forceLowestBitrate = false,
        forceHighestBitrate = false,
        volume = 1f,
        muted = false,
        preferredAudio = audio,
        preferredVideo = VideoPreference.mainTrack,
        preferredText = TextPreference("sv", 1),
        videoDimensions = VideoDimension(1920, 1080),
    )
}
