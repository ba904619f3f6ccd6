/*
 * Shared player helpers: device checks map a Context to a UI mode or a device name, four
 * updateActiveAndGet overloads change a state flow only while it holds its active variant, and
 * toMediaItem builds a Media3 MediaItem from a MediaTrack, keeping the track as its tag.
 */
package se.norsazo.player.util

import android.content.Context
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet

import se.norsazo.player.common.model.state.PlayerState
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.state.SettingsState
import se.norsazo.player.common.model.state.SubtitleState
import se.norsazo.player.common.model.state.UiMode
import se.norsazo.player.common.model.tracks.MediaTrack

/**
 * TV is checked before automotive, so a context that reports both yields Tv; anything else falls
 * back to Mobile.
 */
fun toUiMode(context: Context): UiMode = when {
    Util.isTv(context) -> UiMode.Tv
    Util.isAutomotive(context) -> UiMode.Automotive
    else -> UiMode.Mobile
}

/**
 * Only TV devices get a distinct name; automotive and mobile devices both report the plain name.
 */
fun deviceName(context: Context): String = when {
    Util.isTv(context) -> "android-tv"
    else -> "android"
}

/**
 * updateAndGet may run the lambda again when writes race, so function should have no side effects;
 * NoSubtitles is returned unchanged and never reaches function, and the other overloads below work
 * the same way.
 */
inline fun MutableStateFlow<SubtitleState>.updateActiveAndGet(
    function: (SubtitleState.WithCues) -> SubtitleState
): SubtitleState = updateAndGet {
    when (it) {
        SubtitleState.NoSubtitles -> it
        is SubtitleState.WithCues -> function(it)
    }
}

inline fun MutableStateFlow<PlayerState>.updateActiveAndGet(
    function: (PlayerState.Active) -> PlayerState
): PlayerState = updateAndGet {
    when (it) {
        PlayerState.Initial -> it
        is PlayerState.Active -> function(it)
    }
}

inline fun MutableStateFlow<SettingsState>.updateActiveAndGet(
    function: (SettingsState.Active) -> SettingsState
): SettingsState = updateAndGet {
    when (it) {
        SettingsState.Initial -> it
        is SettingsState.Active -> function(it)
    }
}

inline fun MutableStateFlow<ProgressState>.updateActiveAndGet(
    function: (ProgressState.WithMedia) -> ProgressState
): ProgressState = updateAndGet {
    when (it) {
        ProgressState.NoMedia -> it
        is ProgressState.WithMedia -> function(it)
    }
}

/**
 * svtId serves as both URI and media id, and any mimeType that is not DASH is treated as HLS.
 */
fun MediaTrack.toMediaItem(): MediaItem = MediaItem.Builder()
    .setUri(svtId)
    .setMediaId(svtId)
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(subtitle)
            .setArtworkUri(
                Uri.parse(this.imageUri ?: "")
            )
            .build()
    )
    .setTag(this)
    .setMimeType(if (mimeType.isDash()) MimeTypes.APPLICATION_MPD else MimeTypes.APPLICATION_M3U8)
    .build()
