/*
 * Shows a full-width dialog for choosing the video, audio and subtitle tracks of the player's
 * current media item. AccessibilityDialog collects the player's state. It lays the track groups
 * out side by side in landscape or stacks them in portrait. Each group with tracks goes to
 * TracksList, which draws a header and then one Selector row per track. A tap on a row or its
 * radio button hands that Track to the matching callback. The dialog itself only reports choices
 * and closes through onClose. getAccessibilityResource picks an optional icon per track from its
 * language code, label or role flags.
 */
package se.norsazo.player.ui.widgets

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.Track
import se.norsazo.player.common.util.bitwiseContains
import se.norsazo.player.common.util.toInt
import se.norsazo.player.ui.R

@Composable
fun AccessibilityDialog(
    player: MediaPlayer,
    onClose: () -> Unit,
    onSubtitleSelect: (Track) -> Unit,
    onAudioSelect: (Track) -> Unit,
    onVideoSelect: (Track) -> Unit,
) {
    // collectAsState recomposes the dialog whenever playerState emits, so the lists follow the
    // latest tracks; a null currentMediaItemTracks() makes both layouts draw no groups.
    val state = player.playerState.collectAsState().value
    val scrollState = rememberScrollState()
    // The layout choice is read from the current configuration, so a rotation recomposes the
    // dialog with the other layout.
    val orientation = LocalConfiguration.current.orientation
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        )
    ) {
        Surface(
            modifier = Modifier.padding(horizontal = 8.dp),
            shape = RoundedCornerShape(8.dp),
        ) {
            // The close button sits inside the scrolling column, so with long lists it scrolls
            // into view below the tracks rather than staying pinned.
            Column(modifier = Modifier.verticalScroll(scrollState)) {
                if (isLandscape) {
                    HorizontalView(state.currentMediaItemTracks(), onAudioSelect, onVideoSelect, onSubtitleSelect)
                } else {
                    VerticalView(state.currentMediaItemTracks(), onAudioSelect, onVideoSelect, onSubtitleSelect)
                }
                // Closing does not apply anything; each selection has already been passed to its
                // callback when it was tapped.
                ConfirmButton(onClose)
            }
        }
    }
}

@Composable
private fun ConfirmButton(onClose: () -> Unit) {
    Column(Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colors.surface)
    ) {
        Divider()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(
                onClose,
                modifier = Modifier.padding(8.dp),
            ) {
                Text(text = stringResource(R.string.close))

            }
        }
    }
}

@Composable
fun HorizontalView(
    tracks: AvailableTracks?,
    onAudioSelect: (Track) -> Unit,
    onVideoSelect: (Track) -> Unit,
    onSubtitleSelect: (Track) -> Unit,
) {
    val width = LocalConfiguration.current.screenWidthDp
    // cols is the sum of toInt over the three has-checks. colWidth divides the screen width by it,
    // e.g. 900dp with a sum of 3 caps each column at 300dp. The row and column padding are not
    // subtracted, so this is only an upper bound.
    val cols = tracks?.hasTextTracks().toInt() + tracks?.hasAudioTracks().toInt() + tracks?.hasVideoTracks().toInt()
    val colWidth = width.dp / cols
    // Intrinsic height, so the dividers' fillMaxHeight has a bound inside the scrolling column.
    Row(modifier = Modifier.height(IntrinsicSize.Min).padding(horizontal = 16.dp).padding(top = 8.dp)) {
        // Landscape order is video, audio, subtitles, with a one-dp vertical divider after each of
        // the first two groups that is present.
        if (tracks != null && tracks.hasVideoTracks()) {
            Column(Modifier.widthIn(max = colWidth).padding(horizontal = 8.dp)) {
                TracksList(stringResource(id = R.string.video), tracks.videoTracks, onVideoSelect)
            }
            Divider(Modifier.fillMaxHeight().width(1.dp))
        }
        if (tracks != null && tracks.hasAudioTracks()) {
            Column(Modifier.widthIn(max = colWidth).padding(horizontal = 8.dp)) {
                TracksList(stringResource(id = R.string.sound), tracks.audioTracks, onAudioSelect)
            }
            Divider(Modifier.fillMaxHeight().width(1.dp))
        }
        if (tracks != null && tracks.hasTextTracks()) {
            Column(Modifier.widthIn(max = colWidth).padding(horizontal = 8.dp)) {
                TracksList(stringResource(id = R.string.subtitles), tracks.textTracks, onSubtitleSelect)
            }
        }
    }
}

@Composable
fun TracksList(title: String, tracks: List<Track>, onSelect: (Track) -> Unit) {
    // TracksList has no container of its own; the title, rows and spacer are laid out by the
    // caller's Column.
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        style = MaterialTheme.typography.h6.copy(fontWeight = FontWeight.Bold)
    )
    Selector(tracks, onSelect)
    Spacer(modifier = Modifier.height(8.dp))
}

@Composable
fun VerticalView(
    tracks: AvailableTracks?,
    onAudioSelect: (Track) -> Unit,
    onVideoSelect: (Track) -> Unit,
    onSubtitleSelect: (Track) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp)) {
        // Portrait order is the reverse of landscape. A horizontal divider follows the audio and
        // video groups but not subtitles.
        if (tracks != null && tracks.hasTextTracks()) {
            TracksList(stringResource(id = R.string.subtitles), tracks.textTracks, onSubtitleSelect)
        }
        if (tracks != null && tracks.hasAudioTracks()) {
            TracksList(stringResource(id = R.string.sound), tracks.audioTracks, onAudioSelect)
            Divider()
        }
        if (tracks != null && tracks.hasVideoTracks()) {
            TracksList(stringResource(id = R.string.video), tracks.videoTracks, onVideoSelect)
            Divider()
        }
    }
}

@Composable
fun Selector(
    tracks: List<Track>,
    onSelect: (Track) -> Unit,
) {
    // One row per track in list order; an empty list emits nothing.
    for (track in tracks) {
        Row(
            Modifier
                .selectable(selected = track.isSelected, onClick = { onSelect(track) })
                .fillMaxWidth()
                .padding(start = 16.dp, end = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val resource = getAccessibilityResource(track)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (resource !== null) {
                    // A null contentDescription means screen readers skip the icon, so the label
                    // text alone describes the row.
                    Icon(painter = painterResource(resource), contentDescription = null)
                }
                // A missing label shows as empty text. The 8dp start gap appears only when an icon
                // precedes it.
                Text(
                    track.label ?: "",
                    Modifier
                        .padding(start = if (resource !== null) 8.dp else 0.dp, end = 16.dp)
                )
            }
            // The first argument of RadioButtonDefaults.colors is the selected color, here the
            // theme's primary.
            RadioButton(
                selected = track.isSelected,
                onClick = { onSelect(track) },
                colors = RadioButtonDefaults.colors(MaterialTheme.colors.primary),
            )
        }
    }
}

@Composable
fun getAccessibilityResource(track: Track): Int? {
    val flags = track.roleFlags
    val language = track.languageCode
    val label = track.label

    if (language?.contains("-x-tal") == true) {
        return R.drawable.ic_spoken_captions
    } else if (language?.contains("-x-tydligaretal") == true) {
        return R.drawable.ic_clear_speech
    } else if (language?.contains("-x-ad") == true) {
        return R.drawable.ic_audio_described
    } else if (label?.contains(stringResource(id = R.string.sign_language)) == true) {
        return R.drawable.ic_signed_interpretation
    } else if (flags.bitwiseContains(C.ROLE_FLAG_SIGN)) {
        // Role flag: sign language
        return R.drawable.ic_signed_interpretation
    } else if (flags.bitwiseContains(C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY)) {
        // Role flag: enhanced dialog intelligibility
        return R.drawable.ic_clear_speech
    } else if (flags.bitwiseContains(C.ROLE_FLAG_TRANSCRIBES_DIALOG)) {
        // Role flag: transcribes dialog
        return R.drawable.ic_spoken_captions
    } else if (flags.bitwiseContains(C.ROLE_FLAG_DESCRIBES_VIDEO)) {
        // Role flag: describes video
        return R.drawable.ic_audio_described
    }

    // With no match, Selector draws the row with text only.
    return null
}
