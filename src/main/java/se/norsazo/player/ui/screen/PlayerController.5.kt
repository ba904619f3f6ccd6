package se.norsazo.player.ui.screen

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.ui.R
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel

/**
 * Private to this file; each ButtonRow reads the current value, or the factory's controller when
 * none is provided above it.
 */
private val LocalBottomSheetController =
    staticCompositionLocalOf { BottomSheetController() }

@Composable
fun ButtonRow(
    player: MediaPlayer,
    showPlaybackSpeed: Boolean = true,
    videoControllerViewModel: VideoControllerViewModel,
) {
    val coroutineScope = rememberCoroutineScope()
    val bottomSheetController = LocalBottomSheetController.current
    // Collecting both flows recomposes the row whenever player or settings state changes.
    val playerState by player.playerState.collectAsState()
    val settingsState by player.settingsState.collectAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The more menu is hidden for channel items and while casting, even when showPlaybackSpeed
        // is true.
        if (showPlaybackSpeed && !playerState.currentMediaItem().isChannel() && !playerState.isCasting()) {
            IconButton(onClick = {
                coroutineScope.launch {
                    // Tapping does nothing while showBottomSheet is null.
                    bottomSheetController.showBottomSheet?.invoke()
                }
            }) {
                Icon(
                    painterResource(id = R.drawable.ic_three_dots_vertical),
                    contentDescription = stringResource(id = R.string.more),
                    modifier = Modifier.size(44.dp),
                    tint = Color.White,
                )
            }
        }
        if (playerState.hasTracks()) {
            IconButton(onClick = { videoControllerViewModel.showAccessibilityDialog(true) }) {
                Icon(
                    painterResource(id = R.drawable.ic_subtitle_language),
                    contentDescription = stringResource(id = R.string.subtitles_and_audio),
                    modifier = Modifier.size(44.dp),
                    tint = Color.White,
                )
            }
        }
        // While casting, a mute toggle replaces the settings and orientation buttons.
        if (playerState.isCasting()) {
            IconButton(
                onClick = {
                    player.setPlayerSettings(muted = !settingsState.isMuted())
                },
            ) {
                val muteDesc = if (settingsState.isMuted()) {
                    stringResource(id = R.string.unmute)
                } else {
                    stringResource(id = R.string.mute)
                }
                Icon(
                    painterResource(
                        id = if (settingsState.isMuted()) {
                            R.drawable.ic_volume_off
                        } else {
                            R.drawable.ic_volume_on
                        },
                    ),
                    contentDescription = muteDesc,
                    modifier = Modifier.size(44.dp),
                    tint = Color.White,
                )
            }
        } else {
            IconButton(onClick = { videoControllerViewModel.showSettingsDialog(true) }) {
                Icon(
                    painterResource(id = R.drawable.ic_settings),
                    contentDescription = stringResource(id = R.string.settings),
                    modifier = Modifier.size(44.dp),
                    tint = Color.White,
                )
            }
            LandscapePortraitToggleButton()
        }
    }
}

@Composable
fun LandscapePortraitToggleButton() {
    val context = LocalContext.current
    // Requires the composition's context to be an Activity itself; a wrapped context fails this
    // cast.
    val activity = context as Activity
    // Only exact SCREEN_ORIENTATION_LANDSCAPE counts as landscape, so any other requested
    // orientation shows the landscape button. Keying remember on the check recreates the state
    // when recomposition sees a different requested orientation.
    val isLandscape =
        remember(activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mutableStateOf(activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }

    IconButton(onClick = {
        if (isLandscape.value) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        isLandscape.value = !isLandscape.value
    }) {
        val goToDesc = if (isLandscape.value) {
            stringResource(id = R.string.go_to_portrait)
        } else {
            stringResource(id = R.string.go_to_landscape)
        }
        Icon(
            painterResource(
                id = if (isLandscape.value) R.drawable.go_to_portrait else R.drawable.go_to_landscape,
            ),
            contentDescription = goToDesc,
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}
